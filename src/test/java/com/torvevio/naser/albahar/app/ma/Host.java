/*
 * Supplies the device behaviour these tests need around Robolectric. The constructor sets up
 * immediate AsyncTasks and two-second media before any screen exists, then creates the two bound
 * services. open() launches the screen and calls run(), which loops between the main looper and
 * the queue of started intents. Each intent goes through deliver() to a single instance per
 * service class, created on first use by service(). IntentServices that were handed an intent are
 * remembered in busy, and their worker loopers are drained at the start of the next round, so
 * their results reach the main thread in order.
 */
package com.torvevio.naser.albahar.app.ma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The part of a device that Robolectric leaves out, and nothing more: it creates the app's own
 * services, registers the binders of the bound ones, hands each service the intents the app
 * started, lets IntentServices' worker threads and AsyncTasks finish, and gives every MediaPlayer
 * data source two seconds of audio.
 */
final class Host {
    /**
     * The tests use this to start services, read broadcasts and find the app's private files.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This service and audioService are created and bound before the screen opens, so a bind from
     * the screen gets their binders.
     */
    final AudioCacheService cacheService;
    final AudioService audioService;
    /**
     * Keyed by class name. service() and deliver() both look here, so every intent for a class
     * reaches the one instance that bound() or service() made.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** IntentServices handed an intent whose worker thread may still be busy. */
    private final Set<IntentService> busy = new HashSet<>();
    /**
     * Shared by all services and incremented before each delivery, so the first start id is 1.
     */
    private int startId;
    /**
     * Set by open(); the tests use it to pause, stop and destroy the screen.
     */
    ActivityController<Audio247976> controller;

    Host() {
        // AsyncTask background work now runs on the calling thread as soon as the task is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports a duration of 2000 ms and no preparation delay, which is why
        // PlaybackTest expects a total time of 0:02 and uses 2100 ms to reach a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cacheService = bound(AudioCacheService.class, null);
        // The bind intent must carry the same action, package-relative class and null data as the
        // one the app binds with, or the shadow won't match it to this binder.
        audioService = bound(AudioService.class, "com.torvevio.naser.albahar.app.ma.audio.action.START");
    }

    /** Creates a service and registers its binder for the intent that the app binds it with. */
    private <S extends Service> S bound(Class<S> serviceClass, String bindAction) {
        // The service is created but not started. Later start intents reach this instance through
        // the services map.
        S service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(bindAction, null, app, serviceClass);
        // From here on, a bindService call with an intent equal to this one connects to the binder
        // returned by onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
        services.put(serviceClass.getName(), service);
        return service;
    }

    /** Launches the audio screen as the launcher does, then runs what it started. */
    Audio247976 open() {
        // setup() runs the activity through create, start, resume and visible, as a launch does.
        controller = Robolectric.buildActivity(Audio247976.class).setup();
        run();
        return controller.get();
    }

    /**
     * Runs the main looper and hands every started intent to its service, until nothing is left;
     * each IntentService's worker finishes before the main looper runs again.
     */
    void run() {
        // The cap of 100 rounds stops services that keep starting each other from looping forever.
        // After 100 rounds run() simply returns.
        for (int round = 0; round < 100; round++) {
            for (IntentService service : busy) {
                // mServiceLooper is the IntentService's private worker looper. Idling it returns
                // once every intent queued on it has been handled.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }

            // This is cleared before the main looper runs, so only services handed an intent in
            // this round are waited on next time.
            busy.clear();
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next started intent off the shadow's queue, so each intent is delivered
            // exactly once.
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null) {
                return;
            }

            deliver(intent);
        }
    }

    /**
     * Hands only the next started intent to its service and returns while an IntentService's
     * worker may still be busy with it, as on a device; the next run() waits for that worker.
     */
    void startNext() {
        shadowOf(Looper.getMainLooper()).idle();
        // Needs at least one started intent in the queue. The queue is read after the main looper
        // has run, so intents posted from the main thread count.
        deliver(shadowOf(app).getNextStartedService());
    }

    /** The app's service of that class, created as a device creates it when it is first started. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        Service service = services.get(serviceClass.getName());

        if (service == null) {
            // A service that was never bound is created on its first start and kept for later
            // starts.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }

        return (S) service;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Service service;

        try {
            // Started intents must name a component class, because the class is looked up from
            // that name.
            service = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            // A class that can't be loaded fails the test instead of being skipped.
            throw new AssertionError(e);
        }

        service.onStartCommand(intent, 0, ++startId);

        if (service instanceof IntentService) {
            // A repeated add is harmless because busy is a set, and each worker is drained once
            // per round.
            busy.add((IntentService) service);
        }
    }
}
