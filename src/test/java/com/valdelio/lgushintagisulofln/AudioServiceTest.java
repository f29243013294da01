/*
 * Checks that AudioService, started with a file Uri that does not exist, stops itself instead of
 * staying started.
 */
package com.valdelio.lgushintagisulofln;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void aSourceThatCannotBeSetStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        // Nothing exists at this path in the test environment, so the player source cannot be set.
        app.startService(new Intent(app, AudioService.class).setData(Uri.parse("file:///no/such/track.wav")));
        host.run();
        assertTrue(shadowOf(host.services.get(AudioService.class)).isStoppedBySelf());
    }
}
