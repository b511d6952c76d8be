/*
 * Drives started services in tests, because Robolectric only records calls to start and stop them.
 * Each pump idles the main looper, turns every recorded start into a real onStartCommand, destroys
 * the services named by recorded stops, and destroys a tracked service once it has called stopSelf
 * with its newest start id. The map of started services, the start-id counter and the last seen
 * application are static, so all calls share them; the map is cleared when Robolectric hands out a
 * new application. It reaches several private Robolectric fields by reflection.
 */
package com.mivorio.dev137436.app382221;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric (its host here). Bound services
 * are real (robolectric.bindRealServices); Robolectric only records the services that are
 * started, so this hands each started intent to its service (the live bound instance when there
 * is one), and destroys a started service once it stops itself, as the system would.
 */
final class Host {

    /**
     * Pairs a created service's controller with the id of the last start it was given, which
     * decides whether a later stopSelf(id) ends it.
     */
    private static final class Started {
        final ServiceController<? extends Service> controller;
        int lastStartId;

        Started(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    /**
     * Keyed by class name, so at most one started instance exists per service class.
     */
    private static final Map<String, Started> started = new HashMap<>();
    /**
     * Never reset, so ids keep rising across tests; they are only ever compared for equality.
     */
    private static int nextStartId = 1;
    private static Application lastApp;

    private Host() {
    }

    /** Runs the main looper and the started services until cond holds; false on time-out. */
    static boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        // The condition is tested before the deadline, so a condition that already holds returns
        // true even with a zero timeout; each round sleeps 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false, the same as a time-out.
                return false;
            }
        }
    }

    /** Lets background work settle: pumps for the given time. */
    static void settle(long millis) {
        // The condition never holds, so runUntil pumps for the whole time and its false result is
        // ignored.
        runUntil(() -> false, millis);
    }

    /** One round: the main looper, then every started intent, then every stopped service. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != lastApp) {
            // Robolectric gives each test a new application: forget the last test's services.
            started.clear();
            lastApp = app;
        }
        ShadowApplication shadowApp = shadowOf(app);
        // Idles first, so posted work that starts services is recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
            // onStartCommand can post work that starts more services; idling here lets the same
            // loop pick those up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // Stops are matched by class name; an intent without a component, or a service this
            // class did not start, is ignored.
            Started s = intent.getComponent() == null ? null
                    : started.remove(intent.getComponent().getClassName());
            if (s != null) {
                s.controller.destroy();
            }
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : started.keySet().toArray(new String[0])) {
            Started s = started.get(name);
            ShadowService shadow = shadowOf(s.controller.get());
            if (shadow.isStoppedBySelf()) {
                // -1 is the value this class writes before any stopSelf(int), so reading -1 here
                // means a plain stopSelf() call.
                int id = (Integer) read(shadow, ShadowService.class, "stopSelfId");
                // Clears both fields so the same stop request is not handled again in the next
                // pump.
                write(shadow, "selfStopped", false);
                write(shadow, "stopSelfId", -1);
                // As on the system, a stopSelf(id) ends the service only when the id matches the
                // newest start: after starts 3 and 4, stopSelf(3) keeps it alive and stopSelf(4)
                // destroys it.
                if (id == -1 || id == s.lastStartId) {
                    started.remove(name);
                    s.controller.destroy();
                }
            }
        }
        // A last idle runs any work posted by onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live instance of a service: the started one, else the bound one, else null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // A started instance wins over a bound one of the same class.
        Started s = started.get(cls.getName());
        if (s != null) {
            return (T) s.controller.get();
        }
        return (T) bound(cls.getName());
    }

    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        String name = component.getClassName();
        int startId = nextStartId++;
        Service live = bound(name);
        // A live bound instance that is not tracked yet gets the intent itself and is never added
        // to the map, so this class neither records its start id nor destroys it.
        if (live != null && !started.containsKey(name)) {
            live.onStartCommand(intent, 0, startId);
            return;
        }
        Started s = started.get(name);
        if (s == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                // The first intent for a class builds and creates a new instance; an unknown class
                // name fails with IllegalStateException.
                s = new Started(Robolectric.buildService(cls, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The seed value -1 is what lets pump tell a plain stopSelf() apart from stopSelf(id).
            write(shadowOf(s.controller.get()), "stopSelfId", -1);
            started.put(name, s);
        }
        // Stored so the next pump can compare any stopSelf id with this newest start.
        s.lastStartId = startId;
        s.controller.get().onStartCommand(intent, 0, startId);
    }

    private static Service bound(String className) {
        // Walks Robolectric's private records of real bound services: the instrumentation shadow,
        // its realBoundServices holder, that holder's records map, then each record's service
        // field; if one of those names is missing, read throws IllegalStateException.
        Object shadowInstrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object realBound = read(shadowInstrumentation, ShadowInstrumentation.class, "realBoundServices");
        @SuppressWarnings("unchecked")
        Map<ComponentName, Object> records = (Map<ComponentName, Object>) read(realBound, realBound.getClass(), "records");
        for (Map.Entry<ComponentName, Object> e : records.entrySet()) {
            // The first record whose class name matches wins; null comes back when no service of
            // that class is bound.
            if (e.getKey().getClassName().equals(className)) {
                return (Service) read(e.getValue(), e.getValue().getClass(), "service");
            }
        }
        return null;
    }

    /**
     * The declaring class is passed in because getDeclaredField does not search superclasses.
     */
    private static Object read(Object target, Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object target, String field, Object value) {
        try {
            // The field is always looked up on ShadowService, so write works only for
            // ShadowService fields.
            Field f = ShadowService.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
