/*
 * Drives three screens under Robolectric and checks their effects through shared state: the
 * default preferences written by the settings list, the started-activity queue and latest toast
 * for the contact form, and the shadow media player and main looper for the help screen. Each test
 * builds its activity with setup(), so the activity is fully started before any click. The
 * settings test then builds a Host to check that its player and service pick up the saved loop
 * key.
 */
package com.allevia.tohfah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * This is the same default preferences file the settings list writes, so assertions see each
     * click directly.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void settingsSwitchTheKeysThatThePlayerAndServiceRead() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ListView list = setting.getListView();
        String[] keys = {"autostart", "loop", "Shuffle"};
        boolean[] defaults = {true, false, true};
        // Each row is clicked twice. The first click must flip the stored value away from its
        // default and the second must restore it; reading with the opposite fallback proves the
        // key was written. For example, loop defaults to false, becomes true, then false again.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals(!defaults[i], prefs.getBoolean(keys[i], defaults[i]));
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals(defaults[i], prefs.getBoolean(keys[i], !defaults[i]));
        }
        // This leaves loop on, so the Host built next must read true.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host host = new Host(new Intent().putExtra("STREAM1", 0));
        assertTrue(host.player.loop);
        assertTrue(host.service.loop);
        host.controller.destroy();
    }

    @Test
    public void contactFormAsksForAMessageThenOpensAnEmailChooser() {
        Email email = Robolectric.buildActivity(Email.class).setup().get();
        Button send = email.findViewById(R.id.button);
        // With an empty message, the click only shows a toast and starts no activity.
        send.performClick();
        assertEquals("Please write your message first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(email).getNextStartedActivity());

        ((EditText) email.findViewById(R.id.editText3)).setText("Thanks");
        send.performClick();
        Intent chooser = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The body appends version, SDK level and device name after a blank line, so this string
        // must track the format Email builds.
        assertEquals("Thanks\n\nVersion: 1.0\n OS: " + Build.VERSION.SDK_INT + "\n" + email.getDeviceName(),
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.isFinishing());
    }

    @Test
    public void helpShowsTheVersionAndPlaysTheTestSound() {
        // Every source reports a 500 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(" V1.0", ((TextView) help.findViewById(R.id.help_version_title)).getText().toString());
        Button button = help.findViewById(R.id.test_sound);
        button.performClick();
        Host.idle();
        assertTrue(help.player.isPlaying());
        // One second of idling carries the 500 ms clip past its end, which relabels the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Sound test stopped", button.getText().toString());

        // Refused during a call.
        help.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        // In call mode the click must not start playback; the mode is then restored for the next
        // step.
        button.performClick();
        Host.idle();
        assertFalse(help.player.isPlaying());
        help.getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL);

        // Firing the player's error listener must relabel the button as failed.
        shadowOf(help.player).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Sound test failed", button.getText().toString());
    }
}
