/*
 * Stands in for the system's service handling under Robolectric. bind creates a service, registers
 * its binder for the bind intent and records that intent. runStarted then drains Robolectric's
 * queue of started-service intents: it skips the recorded binds and delivers each remaining intent
 * to the one instance kept per class name, creating that instance on first use. await repeats that
 * pumping until a condition holds or ten seconds pass, and destroyAll ends every kept service.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the system's part for started services: each started intent reaches one instance of its service. */
class ServiceRunner
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instances are keyed by class name, so binds and later starts of the same service reach the
     * same object.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records a bind as a start too; those are no commands. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    /**
     * startId counts across all services, so the first command gets 1, the next 2, and so on.
     */
    private int startId;

    @SuppressWarnings({"unchecked", "rawtypes"})
    void runStarted()
    {
        // Each call drains the queue, so an intent is delivered once.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            // FilterComparison compares intents as filterEquals does (action, data, type,
            // component and categories, not extras), so a started intent equal to a recorded bind
            // is skipped.
            if (binds.contains(new Intent.FilterComparison(next)))
                continue;
            String name = next.getComponent().getClassName();
            ServiceController controller = services.get(name);
            try
            {
                if (controller == null)
                    services.put(name, controller = Robolectric.buildService((Class) Class.forName(name), next).create());
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** Creates the service for binds as the system would, and keeps it for the intents started for it. */
    @SuppressWarnings("unchecked")
    <S extends Service> S bind(Class<S> type, String action)
    {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        // onBind is called directly with a plain intent for the service class; the binder it
        // returns is what bound clients receive.
        IBinder binder = controller.get().onBind(new Intent(app, type));
        Intent bind = new Intent(action, null, app, type);
        binds.add(new Intent.FilterComparison(bind));
        // Robolectric hands this binder to any bindService call matching the bind intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
        return controller.get();
    }

    /** Runs the main looper and the started services until the condition holds. */
    void await(BooleanSupplier condition)
    {
        // The deadline is ten seconds from now; the loop sleeps 10 ms between checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            if (condition.getAsBoolean())
                return;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // A timeout fails the test instead of returning normally.
        fail("condition not met in time");
    }

    void destroyAll()
    {
        // Services the test already destroyed are still in the map and get destroy called again.
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }
}
