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
import java.util.Map;

/**
 * The part of a device that Robolectric leaves out, and nothing more: it creates the app's own
 * services, registers the binders of the bound ones, hands each service the intents the app
 * started, lets IntentServices' worker threads and AsyncTasks finish, and gives every MediaPlayer
 * data source two seconds of audio.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioService audioService;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    ActivityController<Audio247976> controller;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cacheService = bound(AudioCacheService.class, null);
        audioService = bound(AudioService.class, "com.torvevio.naser.albahar.app.ma.audio.action.START");
    }

    /** Creates a service and registers its binder for the intent that the app binds it with. */
    private <S extends Service> S bound(Class<S> serviceClass, String bindAction) {
        S service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(bindAction, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
        services.put(serviceClass.getName(), service);
        return service;
    }

    /** Launches the audio screen as the launcher does, then runs what it started. */
    Audio247976 open() {
        controller = Robolectric.buildActivity(Audio247976.class).setup();
        run();
        return controller.get();
    }

    /**
     * Runs the main looper and hands every started intent to its service, until nothing is left.
     */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null) {
                return;
            }

            deliver(intent);
        }
    }

    /** The app's service of that class, created as a device creates it when it is first started. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        Service service = services.get(serviceClass.getName());

        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }

        return (S) service;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Service service;

        try {
            service = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }

        service.onStartCommand(intent, 0, ++startId);

        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }
}
