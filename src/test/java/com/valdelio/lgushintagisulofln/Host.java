/*
 * Tests use run to drain everything, or next, start and finish one at a time to look at a service
 * mid-work. State lives in the services map, which tests read back, and in startId, which keeps
 * rising across all classes.
 */
package com.valdelio.lgushintagisulofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part under Robolectric, which only records service starts: runs each recorded start
 * on one instance per service class, waits for an IntentService's worker, then delivers what
 * the main looper holds, until no recorded start is left. Each Host is a new process: the
 * LocalBroadcastManager that the support library keeps in a static field starts anew.
 */
final class Host {
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // Clearing the singleton before any receiver registers keeps receivers from an earlier
        // test from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    void run() {
        // Idling first delivers work queued before run, which may record further starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Starts recorded while one intent is handled join the loop, which ends only when nothing
        // is queued after a finish.
        while ((intent = next()) != null) {
            finish(start(intent));
        }
    }

    /** The next recorded service start, or null. */
    Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Hands the intent to its service's onStartCommand. */
    Service start(Intent intent) {
        Service service = service(intent);
        // Flags are 0, and ids count up from 1 across every service class of this Host.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Waits until an IntentService's worker is idle, then delivers what the main looper holds. */
    void finish(Service service) {
        if (service instanceof IntentService) {
            // mServiceLooper is IntentService's private worker looper, read by reflection because
            // it has no accessor.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                // create() runs onCreate once; later intents for this class reuse the instance,
                // and tests read it from services.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            return (S) service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
