package com.mivorio.dev584538.app948331;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric, where startService and bindService are only recorded: it
 * creates and starts each recorded service (an IntentService handles its intent at once), hands
 * a bound service's binder to its connection, idles the main looper and waits for worker threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // LocalBroadcastManager is a static singleton that outlives each test's application, so
        // receivers of services and screens other tests left running would take this test's
        // broadcasts: start afresh.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created on first use; binding it hands out its binder. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                    service.onBind(new Intent(app, cls)));
        }
        return cls.cast(service);
    }

    /** Starts the recorded services and idles the main looper until done holds (20 s at most). */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** Runs until every recorded service has started and the main looper is idle. */
    void settle() throws Exception {
        runUntil(() -> true);
    }

    void start(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else if (intent.getAction() != null) {
            service(cls).onStartCommand(intent, 0, ++startId);
        } else {
            service(cls); // a bindService record
        }
    }
}
