package com.allevia.tohfah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solravia.data.google.MediaPlaybackService;
import com.solravia.data.google.PlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.security.Permission;

/**
 * The host's part that a phone plays: it refuses System.exit, waits for App's config load, gives
 * every asset a 5 s duration, creates the real playback service for the player, hands its binder
 * to the bound connection and delivers each started intent to its onStartCommand.
 */
final class Host {

    static final class Exit extends SecurityException {
    }

    /** Runs code that ends the process, and tells whether it tried. */
    static boolean exits(Runnable code) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            code.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Waits until App's config load has parsed the served lines on the main looper. */
    static void waitForConfig() throws InterruptedException {
        App.setConfigParts(null);
        for (int i = 0; i < 100 && App.getConfigParts() == null; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<PlayerActivity> controller;
    final PlayerActivity player;
    final MediaPlaybackService service;
    int startId;

    /** Opens the player on an intent that MainActivity2 started. */
    Host(Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(MediaPlaybackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        deliver();
    }

    /** Delivers the intents started since the last call, then runs what they posted. */
    void deliver() {
        idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, ++startId);
            idle();
        }
    }

    void click(int id) {
        player.findViewById(id).performClick();
        deliver();
    }
}
