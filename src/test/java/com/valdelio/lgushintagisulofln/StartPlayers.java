/*
 * Opens every launcher activity declared for this package, runs the host after each one so the
 * playlist service it starts can finish, and then prints the screen's title, its status text and
 * the text of each track row. The loop has no assertions; the printed output is the result.
 */
package com.valdelio.lgushintagisulofln;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: opens each player screen from the manifest's launcher entries, lets the
 * host run its playlist service, and prints the screen's title, status line and tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayers {
    @Test
    public void start() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Host host = new Host();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist and it has already started any service before the host runs.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // Running the host before reading lets the playlist broadcasts update the status line
            // and track list.
            host.run();
            System.out.println(screen.getTitle());
            System.out.println("  status: " + ((TextView) screen.findViewById(R.id.status)).getText());
            RecyclerView tracks = screen.findViewById(R.id.tracks);
            // Only rows currently attached to the RecyclerView are counted, and each one is cast
            // to TextView, so rows must be plain TextViews.
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("  track: " + ((TextView) tracks.getChildAt(i)).getText());
            }
        }
    }
}
