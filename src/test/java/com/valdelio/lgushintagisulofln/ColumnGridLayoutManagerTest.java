/*
 * Lays out a RecyclerView under a fixed device configuration and checks how many columns
 * ColumnGridLayoutManager picks, both on first attach and after the view is removed and added
 * back.
 */
package com.valdelio.lgushintagisulofln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** The example in calculateSpanCount's comment: screen 1080, default 2, list 1600 wide; again after a reattach. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-xxhdpi")
    public void onASmallScreenTheColumnsFollowTheWidth() {
        // w360dp at xxhdpi, three pixels per dp, gives a 1080-pixel screen, and the normal size
        // counts as small for ScreenUtils.isSmallScreen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);
        activity.setContentView(list, new ViewGroup.LayoutParams(1600, 100));
        // Runs the pending layout pass before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layout.getSpanCount());

        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        // Same 1600-pixel width on reattach; the count must stay 3 rather than fall back to the
        // default 2.
        parent.addView(list, new ViewGroup.LayoutParams(1600, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layout.getSpanCount());
    }
}
