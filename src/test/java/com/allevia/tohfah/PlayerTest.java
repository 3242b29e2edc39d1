/*
 * Opens the player as a tap on MainActivity2 would and uses Host to run the real
 * MediaPlaybackService alongside PlayerActivity, passing started intents to onStartCommand and
 * draining the main looper after each action. Every asset lasts 5000 ms under Host, so advancing
 * the clock past that triggers track completion. The service, the player and PlaylistManager share
 * the default preferences for the current index, the saved position and the repeat flag. The tests
 * drive the player through buttons, the notification, audio focus, media keys, the volume track
 * and recreation, then check the service state and the views.
 */
package com.allevia.tohfah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.solravia.data.google.MediaPlaybackService;
import com.solravia.data.google.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import unnamed.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Kept as fields so the teardown can close whatever each test opened.
     */
    MainActivity2 main;
    Host host;

    /** Taps the row on the main screen and opens the player that the tap started. */
    Host open(int row) {
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        MainTest.tap(main, row);
        // The main screen starts the player for a result, so its intent is read from the
        // for-result queue.
        host = new Host(shadowOf(main).getNextStartedActivityForResult().intent);
        return host;
    }

    @After
    public void closeActivities() {
        // Some tests destroy the player themselves, and one builds Host without main, hence both
        // checks.
        if (host != null && !host.player.isDestroyed()) host.controller.destroy();
        if (main != null) main.finish();
    }

    String title() {
        return ((TextView) host.player.findViewById(R.id.title)).getText().toString();
    }

    String status() {
        // The status view shows Playing or Paused as the service reports it.
        return ((TextView) host.player.findViewById(R.id.ld)).getText().toString();
    }

    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Delivers intents started while the clock advanced, such as progress updates or the next
        // track after completion.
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
        // After 2 s of playback the position reads 00:02, and the 5000 ms duration from Host reads
        // 00:05 and is the seek bar's maximum.
        assertEquals("00:02", ((TextView) player.findViewById(R.id.currentTime)).getText().toString());
        assertEquals("00:05", ((TextView) player.findViewById(R.id.duration)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals(5000, seekBar.getMax());
        // The listener is called with fromUser true, which is taken as a seek, and deliver then
        // passes on what the seek started.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.deliver();
        assertEquals(4000, host.service.mediaPlayer.getCurrentPosition());

        host.click(R.id.btnnext);
        assertEquals(2, host.service.currentIndex);
        // PlaylistManager reads back the index the service stored in the default preferences.
        assertEquals(2, new PlaylistManager(player).getCurrentIndex());
        assertEquals("آل عمران", title());
        host.click(R.id.btnprev);
        assertEquals(1, host.service.currentIndex);
        assertTrue(host.service.isPlaying());

        // Back is consumed, stops the service, finishes the player with result code 1, and main
        // stays marked open until the result arrives.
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
        // The three actions are, by index, previous, play or pause, and next.
        assertEquals(3, notification.actions.length);

        notification.actions[1].actionIntent.send();
        host.deliver();
        assertFalse(host.service.isPlaying());
        assertEquals("Paused", status());
        // The second round uses the notification as last posted under the service's notification
        // id after the pause.
        notification = shadowOf(host.app.getSystemService(android.app.NotificationManager.class))
                .getNotification(com.solravia.data.google.MediaPlaybackService.NOTIFICATION_ID);
        notification.actions[1].actionIntent.send();
        host.deliver();
        assertTrue(host.service.isPlaying());
        notification.actions[2].actionIntent.send();
        host.deliver();
        assertEquals(1, host.service.currentIndex);
        notification.actions[0].actionIntent.send();
        host.deliver();
        assertEquals(0, host.service.currentIndex);
    }

    @Test
    public void skipsWrapOnlyWithLoopInTheActivityAndTheService() {
        open(2);
        host.click(R.id.btnnext);
        // At the last track without loop, Next only shows a toast, and the service's own
        // ACTION_NEXT also keeps track 2 with the button still enabled.
        assertEquals("This is the last sura", ShadowToast.getTextOfLatestToast());
        host.service.handleCommand(new Intent("com.allevia.quran.ACTION_NEXT"));
        assertEquals(2, host.service.currentIndex);
        assertTrue(host.player.findViewById(R.id.btnnext).isEnabled());

        // Both flags must be set, since the activity and the service each decide the wrap for
        // themselves.
        host.player.loop = true;
        host.service.loop = true;
        host.click(R.id.btnnext);
        assertEquals(0, host.service.currentIndex);
        assertEquals("الفاتحة", title());
        host.click(R.id.btnprev);
        assertEquals(2, host.service.currentIndex);
        // Wrapping backwards from 0 lands on 2, and that index is saved too.
        assertEquals(2, new PlaylistManager(host.player).getCurrentIndex());

        host.player.loop = false;
        host.service.loop = false;
        host.click(R.id.btnprev);
        host.click(R.id.btnprev);
        assertEquals(0, host.service.currentIndex);
        host.click(R.id.btnprev);
        assertEquals("This is the first sura", ShadowToast.getTextOfLatestToast());
        host.service.handleCommand(new Intent("com.allevia.quran.ACTION_PREVIOUS"));
        assertEquals(0, host.service.currentIndex);
        assertEquals("الفاتحة", title());
    }

    @Test
    public void completionRepeatsWhenRepeatIsOnElsePlaysTheNext() {
        open(0);
        host.click(R.id.btnrpeat);
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        assertTrue(host.player.prefs.getBoolean("repeat", false));
        assertTrue(host.service.repeat);
        // 5100 ms passes the 5000 ms duration, so completion fires and, with repeat on, replays
        // track 0.
        pass(5100);
        assertEquals(0, host.service.currentIndex);
        assertTrue(host.service.isPlaying());

        host.click(R.id.btnrpeat);
        assertFalse(host.service.repeat);
        pass(5100);
        // With repeat off, completion moves on to track 1.
        assertEquals(1, host.service.currentIndex);
        assertTrue(host.service.isPlaying());
        assertEquals("البقرة", title());
    }

    @Test
    public void focusLossAndUnplugPauseKeepingThePositionAndOnlyFocusGainResumes() {
        open(0);
        pass(2000);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(host.app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the following gain resumes near 2000 ms, within 100 ms.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host.service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.deliver();
        assertTrue(host.service.isPlaying());
        assertEquals(2000, host.service.mediaPlayer.getCurrentPosition(), 100);

        // Unplugging pauses, saves the index and the resume position, and leaves playback paused
        // after a later focus gain.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.deliver();
        assertFalse(host.service.isPlaying());
        assertEquals("Headset unplugged, playback paused", ShadowToast.getTextOfLatestToast());
        assertEquals("Paused", status());
        assertEquals(0, host.player.prefs.getInt("saved_audio_index", -1));
        assertEquals(host.service.resumePosition, host.player.prefs.getInt("saved_media_position", -1));
        assertTrue(host.service.resumePosition >= 2000);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(host.service.isPlaying());

        // A player that opens another track starts it from the position that it hands over.
        host.service.onStartCommand(new Intent(host.app, MediaPlaybackService.class).setAction("PLAY_NEW_MEDIA")
                .putExtra("STREAM1", 1).putExtra("saved_media_position", 0), 0, 99);
        host.deliver();
        assertEquals(1, host.service.currentIndex);
        assertEquals(0, host.service.mediaPlayer.getCurrentPosition(), 100);
    }

    /** The system's part: it hands a media key to the media session's callback. */
    void pressMediaKey(int keyCode) {
        // The session's callback is not exposed, so it is fetched through the compat session's
        // mImpl by reflection.
        MediaSessionCompat.Callback session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(host.service.mediaSession, "mImpl"), "getCallback");
        session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        host.deliver();
    }

    @Test
    public void mediaButtonsReachTheServiceAndItsSession() {
        open(1);
        // The receiver forwards the key by starting the service; peek checks that intent without
        // consuming it so deliver can still pass it on.
        new MediaButtonReceiver().onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals(MediaPlaybackService.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.deliver();

        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(host.service.isPlaying());
        assertEquals("Paused", status());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(2, host.service.currentIndex);
        assertTrue(host.service.isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, host.service.currentIndex);
    }

    static int image(View view) {
        // Returns the resource id the view's drawable was created from, so icons are compared by
        // id.
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at y 5, so the view acts on the press alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
    }

    @Test
    public void speakerShowsTheVolumeTrackThatSetsTheVolumeAndTheIconMutes() {
        PlayerActivity player = open(0).player;
        AudioManager audio = player.getSystemService(AudioManager.class);
        View speaker = player.findViewById(R.id.btspeaker);
        View layout = player.findViewById(R.id.speaker_layout);
        View track = player.findViewById(R.id.linearLayout_t);
        View thumb = player.findViewById(R.id.button_t);
        pass(3100);
        // After 3.1 s the volume layout is hidden, and a click on the speaker shows it again.
        assertEquals(View.GONE, layout.getVisibility());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        speaker.performClick();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(R.drawable.volume_on_green, image(speaker));
        shadowOf(Looper.getMainLooper()).idle();

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Pixels per volume step: the track width less the thumb width, split over the maximum
        // volume.
        float step = (track.getWidth() - thumb.getWidth()) / (float) max;
        assertTrue(step > 0);
        player.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // The key handler only moves the thumb to match volume 5, giving step times 5.
        assertEquals(step * 5, thumb.getX(), 0.01);

        // Half the thumb width plus 7 steps and 1 pixel maps to volume 7, so the touch x is offset
        // by half the thumb before the step division.
        touch(track, thumb.getWidth() / 2f + step * 7 + 1);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(track, 0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, thumb.getX(), 0);
        // Volume 0 puts the thumb at 0 and switches the speaker to the muted icon.
        assertEquals(R.drawable.volume_muted, image(speaker));

        View icon = player.findViewById(R.id.vol_speaker);
        // Each touch on the icon toggles between the maximum volume and 0.
        touch(icon, 1);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_on, image(icon));
        touch(icon, 1);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Without notification policy access the mute asks for it once; coming back without it
        // leaves the volume, and coming back with it mutes or unmutes.
        player.requestMutePolicy();
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        shadowOf(player).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Returning without access must not ask again, so the next queued activity is not the
        // settings screen.
        assertFalse(settings.getAction().equals(shadowOf(player).peekNextStartedActivity().getAction()));
        shadowOf(player.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(player).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // With access granted the same result now unmutes, from 0 back to the maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        host.click(R.id.btnhome);
        // Home sends the player to the launcher while playback goes on.
        assertTrue(shadowOf(player).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("Playing in the background", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedPlayerGoesOnWithTheServiceAndLeavesNoReceiverBindingOrViewBehind() {
        PlayerActivity old = open(0).player;
        host.click(R.id.btnnext);
        pass(2000);
        // Recreation must unregister the old receiver and unbind the old connection while the
        // service keeps its track and position.
        host.controller.recreate();
        host.deliver();
        PlayerActivity player = host.controller.get();
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        assertFalse(receivers.containsKey(old.receiver));
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(old.serviceConnection));
        assertEquals(1, host.service.currentIndex);
        assertEquals(2000, host.service.mediaPlayer.getCurrentPosition(), 100);
        assertEquals("البقرة", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertTrue(player.serviceBound);

        host.controller.pause().stop().destroy();
        // Destroying the player clears the static volume icon, and the saved index and the playing
        // service remain.
        assertNull(PlayerActivity.volumeIcon);
        assertEquals(1, new PlaylistManager(host.app).getCurrentIndex());
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void outOfRangeIndexFallsBackToTheFirstTrackAndTimesFormat() {
        Intent intent = new Intent().putExtra("STREAM1", 7);
        // Index 7 is past the three tracks, so the service falls back to track 0.
        host = new Host(intent);
        assertEquals(0, host.service.currentIndex);
        assertEquals("الفاتحة", title());
        host.player.currentIndex = -1;
        // updateTitle turns the invalid -1 back into 0.
        host.player.updateTitle();
        assertEquals(0, host.player.currentIndex);
        // 3725000 ms is 1 h 2 min 5 s, shown with hours as 1:02:05, while 65000 ms shows as
        // minutes and seconds, 01:05.
        assertEquals("1:02:05", host.player.formatTime(3725000));
        assertEquals("01:05", host.player.formatTime(65000));
    }
}
