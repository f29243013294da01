package com.valdelio.lgushintagisulofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part under Robolectric, which only records service starts: runs each recorded start
 * on one instance per service class, waits for an IntentService's worker, then delivers what
 * the main looper holds, until no recorded start is left.
 */
final class Host {
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = service(intent);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            return (S) service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
