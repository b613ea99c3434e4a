/*
 * Test support shared by the screen tests. A Host registers itself in a static field that the
 * Binds shadow reads, so binds and starts reach the same lazily built service instances. settle()
 * repeats main-looper idling, delivery of started intents and idling of each IntentService's
 * looper until one whole pass finds nothing to do. await() repeats settle() with short sleeps
 * until a condition holds, which covers work on other threads.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out. It creates each service the manifest declares
 * when first asked, hands the service's onBind binder to binds, delivers each started intent to
 * onStartCommand (an IntentService then works on its own thread), runs the main looper so that
 * local broadcasts arrive, and gives every media data source a duration.
 * A test class creates one Host per test and runs with @Config(shadows = Host.Binds.class).
 */
public final class Host {

    /** Duration of every media data source, in ms. */
    public static final int DURATION = 5000;

    /**
     * Static because Robolectric creates the shadow, which can reach the running test only through
     * this field. The newest Host replaces any earlier one.
     */
    private static Host current;

    public final Application app = RuntimeEnvironment.getApplication();

    /** The started intents delivered so far, in order. */
    public final List<Intent> delivered = new ArrayList<>();

    /**
     * One instance per service class, keyed by class name, shared by binds and starts.
     */
    private final Map<String, Service> services = new HashMap<>();
    // Robolectric lists each bind intent among the started ones as well; those are no starts.
    private final Map<Intent, Integer> binds = new IdentityHashMap<>();
    /**
     * Grows by one per delivered start.
     */
    private int startId;

    public Host() {
        current = this;
        // With a preparation delay of 0, a source is ready as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Binds get the binder of the intent's service, as the system would hand it over. */
    @Implements(Instrumentation.class)
    public static class Binds extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            // Counted per Intent object, so an intent bound twice is skipped twice by settle().
            current.binds.merge(intent, 1, Integer::sum);
            // The binder comes from this Host's instance of the service, which is created on the
            // first bind if needed.
            return new ServiceConnectionDataWrapper(intent.getComponent(),
                    current.service(intent.getComponent()).onBind(intent));
        }
    }

    /** The running service of a class the manifest declares; it is created on first use. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(service(new ComponentName(app, cls)));
    }

    private Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                // Throws NameNotFoundException for a class the manifest does not declare, which is
                // turned into an IllegalStateException below.
                app.getPackageManager().getServiceInfo(component, 0);
                service = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                throw new IllegalStateException("no such service in the manifest: " + component, e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /** Runs what is due until nothing is left: main-looper tasks, started intents, intent queues. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            // Idling first lets tasks posted by the code under test, such as startService calls,
            // appear in the queue read below.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;

            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // A bind intent is skipped and its count lowered. For example, an intent bound
                // twice starts at 2, drops to 1 the first time it is seen, and is removed the
                // second time.
                Integer bound = binds.remove(intent);
                if (bound != null) {
                    if (bound > 1)
                        binds.put(intent, bound - 1);
                    continue;
                }
                delivered.add(intent);
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
                // Delivery can post new looper work, so another pass follows.
                busy = true;
            }

            // Copied because work run here can bind, and so add services while the loop iterates.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Read by reflection. Only queued work on it marks the pass busy.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                }
            }
        }
    }

    /** Settles until the condition holds; work on other threads may take a while. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Settles once before the first check, so a condition already met costs no sleep.
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 10 s");
            try {
                // 20 ms between settles gives threads outside the loopers, such as network
                // fetches, time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }
}
