package com.valdelio.lgushintagisulofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} subclass that adjusts the number of columns it displays to the
 * width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty. While it is empty, calculateSpanCount keeps the default count. It is weak so
     * the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The last count given to setSpanCount. It is the starting point for the recalculation after
     * layout.
     */
    protected int spanCount;

    /**
     * The count given to the constructor. Each attach recalculates from it.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final class ColumnSpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnSpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN on. Older versions need the
            // older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so each registration recalculates only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(spanCount)
            );
        }
    }

    /**
     * This method picks, from defaultSpanCount up to eight more columns, the column count whose
     * column width is closest to the screen width divided by defaultSpanCount. It keeps
     * defaultSpanCount if there is no RecyclerView, if it is not laid out yet (the count is then
     * recalculated after layout) or if the screen is not a small one.
     * @param defaultSpanCount int number of columns to use if the RecyclerView width is not yet
     *                         known
     * @return int number of columns to use based on the RecyclerView width
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int spanCount = defaultSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The width is unknown until layout. The listener recalculates from the stored
            // spanCount once layout has happened.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnSpanLayoutListener(recyclerView)
            );
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isSmallScreen(context)) {
            int difference = Integer.MAX_VALUE, minDifference = Integer.MAX_VALUE;
            // defaultSpanCount must be positive, or this division throws ArithmeticException.
            int columnWidthNormalized = ScreenUtils.getScreenWidth(context) / defaultSpanCount,
                    countsToTry = 9;
            // Tries defaultSpanCount up to defaultSpanCount + 8 and stops as soon as the gap
            // grows. Example: screen 1080 and default 2 give a target of 540. A RecyclerView of
            // 1600 gives 800 (gap 260), 533 (gap 7) and 400 (gap 140), so 3 is picked.
            for (int i = 0; i < countsToTry; i++) {
                int currentSpanCount = defaultSpanCount + i;
                int currentColumnWidth = recyclerView.getWidth() / currentSpanCount;
                difference = Math.abs(currentColumnWidth - columnWidthNormalized);
                // On an equal gap neither branch runs and the loop goes on. The smaller count is
                // kept.
                if (difference < minDifference) {
                    minDifference = difference;
                    spanCount = currentSpanCount;
                } else if (difference > minDifference) {
                    break;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Recalculates from the constructor's count, so attaching again fits the width anew.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clears the reference so a recalculation while detached keeps the default count.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * This method sets the number of columns and remembers it for
     * {@link #calculateSpanCount(int)}.
     * @param spanCount int number of columns to set
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Stored after the superclass call, so a recalculation starts from the count actually in
        // use.
        this.spanCount = spanCount;
    }
}
