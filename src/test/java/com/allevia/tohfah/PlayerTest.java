package com.allevia.tohfah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solravia.data.google.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    MainActivity2 main;
    Host host;

    /** Taps the row on the main screen and opens the player that the tap started. */
    Host open(int row) {
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ListView list = main.findViewById(R.id.lvVideo);
        list.performItemClick(list, row, row);
        host = new Host(shadowOf(main).getNextStartedActivityForResult().intent);
        return host;
    }

    @After
    public void closeActivities() {
        if (host != null && !host.player.isDestroyed()) host.controller.destroy();
        if (main != null) main.finish();
    }

    String title() {
        return ((TextView) host.player.findViewById(R.id.title)).getText().toString();
    }

    String status() {
        return ((TextView) host.player.findViewById(R.id.ld)).getText().toString();
    }

    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliver();
    }

    @Test
    public void playsTheTappedTrackAndFollowsTheService() {
        open(1);
        PlayerActivity player = host.player;
        assertEquals(1, host.service.currentIndex);
        assertTrue(host.service.isPlaying());
        assertEquals("البقرة", title());
        assertEquals("Playing", status());

        host.click(R.id.btnplay);
        assertFalse(host.service.isPlaying());
        assertEquals("Paused", status());
        host.click(R.id.btnplay);
        assertTrue(host.service.isPlaying());

        pass(2000);
        assertEquals("00:02", ((TextView) player.findViewById(R.id.currentTime)).getText().toString());
        assertEquals("00:05", ((TextView) player.findViewById(R.id.duration)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.deliver();
        assertEquals(4000, host.service.mediaPlayer.getCurrentPosition());

        // The left button skips forward and the right one back, as in the service and notification.
        host.click(R.id.btnprev);
        assertEquals(2, host.service.currentIndex);
        assertEquals(2, new PlaylistManager(player).getCurrentIndex());
        assertEquals("آل عمران", title());
        host.click(R.id.btnnext);
        assertEquals(1, host.service.currentIndex);
        assertTrue(host.service.isPlaying());

        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        host.deliver();
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertTrue(player.isFinishing());
        assertEquals(1, shadowOf(player).getResultCode());
        assertTrue(main.playerOpen);
        shadowOf(main).receiveResult(new Intent(main, PlayerActivity.class), 1, new Intent());
        assertFalse(main.playerOpen);
    }

    @Test
    public void notificationCarriesTheTitleAndItsActionsReachTheService() throws Exception {
        open(0);
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Sura الفاتحة", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.actions.length);

        notification.actions[1].actionIntent.send();
        host.deliver();
        assertFalse(host.service.isPlaying());
        assertEquals("Paused", status());
        notification = shadowOf(host.app.getSystemService(android.app.NotificationManager.class))
                .getNotification(com.solravia.data.google.MediaPlaybackService.NOTIFICATION_ID);
        notification.actions[1].actionIntent.send();
        host.deliver();
        assertTrue(host.service.isPlaying());
        notification.actions[0].actionIntent.send();
        host.deliver();
        assertEquals(1, host.service.currentIndex);
    }
}
