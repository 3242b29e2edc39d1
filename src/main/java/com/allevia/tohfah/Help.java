/*
 * Shows a help screen with the app version and a button that plays a bundled test sound. A click
 * prepares the raw resource in one reused MediaPlayer without blocking the UI, and onPrepared then
 * starts it unless a call is active or it is already playing. Completion and error callbacks
 * report the outcome by changing the button's text.
 */
package com.allevia.tohfah;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class Help extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public ScrollView scrollView;
    public TextView helpVersionTitle;
    public MediaPlayer player;
    public Button testSound;
    public boolean destroyed;

    public final void initViews() {
        scrollView = findViewById(R.id.scrollView);
        try {
            helpVersionTitle = findViewById(R.id.help_version_title);
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            // Shows the version as " V" plus the name, such as " V1.2"; if the lookup fails, the
            // title keeps its layout text.
            helpVersionTitle.setText(" V" + version);
        } catch (Exception e) {
        }
        testSound = findViewById(R.id.test_sound);
        testSound.setOnClickListener(view -> prepareTestSound());
    }

    /**
     * Prepare the test sound asynchronously. onPrepared plays it.
     */
    public final void prepareTestSound() {
        try {
            // The player and its three listeners are set up on the first click only; later clicks
            // reset it to the idle state, which setDataSource needs before it can be called again.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
            } else {
                player.reset();
            }
            AssetFileDescriptor sound = getResources().openRawResourceFd(R.raw.sound_test);
            player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            sound.close();
            player.prepareAsync();
        } catch (Exception e) {
            // Any setup failure goes through the same error path, so the button shows the error
            // text; player may still be null here, and onError does not use it.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public final boolean isInCall(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts; other audio modes, such as in-communication, do not block
        // playback.
        if(manager.getMode() == AudioManager.MODE_IN_CALL) {
            return true;
        }
        return false;
    }

    public final boolean isPlayerPlaying() {
        boolean isPlaying = false;
        try {
            if (player != null) {
                isPlaying = player.isPlaying();
            }
        } catch (Exception e) {
        }
        return isPlaying;
    }

    /**
     * Play test sound.
     */
    public final void playTestSound() {

        // When skipped, the prepared sound is not started and the button text is left unchanged.
        if (isInCall(this) || isPlayerPlaying()) return;

        player.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        initViews();

    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only this callback and onError change the button text; starting playback does not.
        testSound.setText(getString(R.string.sound_test_stopped));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        testSound.setText(getString(R.string.sound_test_error));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playTestSound();
    }
}
