/*
 * Plays the audio files listed under the assets folder "med", one index at a time, driven by
 * intents to onStartCommand, notification buttons, media-session key events, audio focus changes
 * and the headphone-unplug broadcast. A track starts in two steps: prepareTrack loads the asset
 * into the MediaPlayer and calls prepareAsync, and onPrepared then calls startPlayback, which
 * starts it, seeks to resumePosition and updates the notification, session and listeners. The
 * shared state lives in currentIndex, resumePosition (milliseconds), position and duration
 * (seconds) and the resumable flag. onCreate must run first because it fills trackFiles, prefs and
 * the notification manager that the rest relies on. Completion hands control back to stopPlayback
 * and then to a replay or to the next index.
 */
package com.solravia.data.google;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.allevia.tohfah.App;
import com.allevia.tohfah.R;

import java.io.IOException;

import unnamed.PlaylistManager;

/**
 * Plays the files under the assets folder "med" by index. It keeps a media session and a
 * foreground notification, and reports its state through LocalBroadcastManager.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    public static final int NOTIFICATION_ID = -908767821;
    /**
     * Handed to bound clients so they can call this service's methods directly.
     */
    public final IBinder binder = new LocalBinder();
    public SharedPreferences prefs;
    public MediaPlayer mediaPlayer;
    /**
     * Set to 0 here; no method in this class reads or changes it.
     */
    public int mode = 0;

    public String currentTitle;
    /**
     * Created lazily by startProgressUpdates and set back to null by stopProgressUpdates, so null
     * means no progress loop is scheduled.
     */
    public Handler progressHandler = null;
    public AssetFileDescriptor currentDescriptor;
    /**
     * foregroundStarted keeps PLAY_NEW_MEDIA from rebuilding the foreground notification. repeat
     * makes onCompletion replay the same index.
     */
    public boolean foregroundStarted = false, repeat = false;
    /**
     * Guards createMediaSession so onCreate builds the session only once.
     */
    public boolean sessionInitialized = false;
    public BroadcastReceiver noisyReceiver;
    public NotificationManager mNotifyMgr;
    public Bitmap artwork;
    /**
     * shuffle lets onCompletion move to the next index, which is the current one plus one. loop
     * lets playNext and playPrevious wrap around at the ends of the list.
     */
    public boolean shuffle = true, loop = false;
    public MediaSessionCompat mediaSession;
    public String[] trackFiles;
    /**
     * firstIndex is still 0 when this initializer runs, so currentIndex starts at 0.
     */
    public int firstIndex, lastIndex, currentIndex = firstIndex;
    /**
     * resumePosition is in milliseconds and goes to seekTo. position and duration are in seconds
     * and go to broadcasts.
     */
    public int position, duration, resumePosition;
    /**
     * Cleared by pause and stop, so a regained audio focus resumes only playback that was
     * interrupted, not playback the user paused.
     */
    public boolean resumable = true;
    public AudioManager audioManager;
    /**
     * Cached notification builders: pauseBuilder shows a pause button and is used while playing,
     * playBuilder shows a play button and is used while paused or stopped.
     */
    public NotificationCompat.Builder pauseBuilder, playBuilder;

    public MediaPlaybackService() {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // On loss, the position is saved but resumable is left alone, so a later gain can
                // continue from the same spot.
                if (isPlaying()) {
                    resumePosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                }
                break;
            // Other focus changes match no case and are ignored.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer == null) prepareTrack();
                else if (!isInCall(this) && !isPlaying() && resumable) {
                    resume();
                }
                break;
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is stopped first. The repeat flag is checked before shuffle, so with both set
        // the same index plays again.
        stopPlayback();
        if (repeat) replayTrack();
        else if (shuffle) playNext();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so an error goes through the
        // same stop and repeat or next handling as a normal end.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync finishes, so each prepareTrack ends in startPlayback.
        startPlayback();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Indices into trackFiles are track numbers, because firstIndex is 0.
            trackFiles = getAssets().list("med");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, 10 files give lastIndex 9, so valid indices run from 0 to 9.
        lastIndex = trackFiles.length -1 ;
        firstIndex = 0;
        loadArtwork();
        noisyReceiver = new NoisyReceiver();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // prefs must be set before loadPreferences and before any savePosition call.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        // Must be set before createMediaSession, because createChannel uses mNotifyMgr.
        mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (!sessionInitialized) createMediaSession();
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) releasePlayer();
        stopForeground(true);
        cancelNotification();
        abandonAudioFocus();
        unregisterReceiver(noisyReceiver);
        stopProgressUpdates();
        new PlaylistManager(getApplicationContext()).release();
        currentDescriptor = null;
        mediaSession.release();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart. The service stops unless something is already
        // playing.
        if (intent == null) {
            if (!isPlaying()) stopSelf();
        } else {
            // process the command
            handleCommand(intent);
        }

        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    public final void loadArtwork() {
        if (artwork == null) {
            try {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // Scaled to its own size with filtering. A decode failure or running out of memory
                // leaves artwork null, and the notifications then skip the large icon.
                artwork = Bitmap.createScaledBitmap(icon, icon.getWidth(), icon.getHeight(), true);
            } catch (Exception | OutOfMemoryError ignore) {

            }
        }
    }

    public final void handleCommand(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("PLAY_NEW_MEDIA")) {
            // The index extra defaults to firstIndex. Out-of-range values are corrected in
            // prepareTrack. The new track starts at the position the player hands over.
            currentIndex = intent.getIntExtra("STREAM1", firstIndex);
            // Saved by savePosition under the same key. startPlayback seeks here once the track is
            // prepared.
            resumePosition = intent.getIntExtra("saved_media_position", 0);
            try {
                // The first three characters of the file name are parsed as a number to pick the
                // string resource "SurAr" plus that number. For example, a file named "012..."
                // gives "SurAr12". Indices below 115 also get R.string.sura and a space in front.
                // Any failure, such as a non-digit prefix or a missing resource, leaves
                // currentTitle as it was.
                if (currentIndex < 115) {
                    currentTitle = getString(R.string.sura) + " " + getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                            substring(0, 3)), null, getPackageName()));
                } else
                    currentTitle = getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                            substring(0, 3)), null, getPackageName()));
            } catch (Exception ignore) {
            }
            // The foreground notification goes up before preparation starts, so the service is in
            // the foreground while the track loads.
            if (!foregroundStarted)
                startForegroundNotification();
            requestAudioFocus();
            playTrack();
        } else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_PLAY")){
            // Prepares the current index again from the start. startPlayback then seeks to
            // resumePosition, which pausePlayback had set to the paused spot.
            playTrack();
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_PAUSE")){
            pausePlayback();
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_NEXT")){
            playNext();
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_PREVIOUS")){
            playPrevious();
        } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_PLAY_PAUSE")) {
            // Toggles on the live player state. Nothing happens before the first track has been
            // prepared.
            if (mediaPlayer != null) {
                if (isPlaying()) {
                    actionPendingIntent(1);
                    pausePlayback();
                } else {
                    actionPendingIntent(0);
                    startPlayback();
                }
            }
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_UPDATE_REPEAT")){
            repeat = intent.getBooleanExtra("repeat", false);
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_SEEK")){
            handleSeek(intent);
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_STATUS_UPDATE")){
            handleStatusUpdate();
        }else if(action.equalsIgnoreCase("com.allevia.quran.ACTION_STOP_SELF")){
            stopSelf();
        } else  MediaButtonReceiver.handleIntent(mediaSession, intent);
    }

    public final void startPlayback(){
        // Each call posts another progress runnable, including the call that ends in prepareTrack,
        // whose onPrepared calls this method again.
        startProgressUpdates();
        if (mediaPlayer == null) prepareTrack();
        else if (!isInCall(this) && !isPlaying()) {
            mediaPlayer.start();
            // For example, 183500 ms gives duration 183. A resumePosition of 90000 is below 183000
            // and is sought to. 183200 is not, so the track plays from the start.
            duration = mediaPlayer.getDuration() / 1000;
            resumable = true;
            if (resumePosition < duration * 1000)
                mediaPlayer.seekTo(resumePosition);
            savePosition(currentIndex, mediaPlayer.getCurrentPosition());
            if (App.isPlayerVisible())
                broadcastState(0);
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            updateNotification();
            updateMetadata();
        } else {
            // Used when a call is active or the player is already playing, so listeners still get
            // a reply.
            broadcastState(7);
        }
    }

    public final void prepareTrack() {
        currentDescriptor = null;
        // Either creates a new player or resets the existing one to idle, which setDataSource
        // requires.
        createPlayer();
        // The stream type has to be set before the player is prepared.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {

            // Clamps a bad index to the first track. For example, index 12 with lastIndex 9
            // becomes 0.
            if (currentIndex > lastIndex || currentIndex < firstIndex) {
                currentIndex = firstIndex;
            }
            // Assets are packed inside the APK, so the descriptor is the package file with an
            // offset and a length, and all three go to setDataSource.
            currentDescriptor = getAssets().openFd("med/" + trackFiles[currentIndex - firstIndex]);
            if (currentDescriptor != null) {
                mediaPlayer.setDataSource(currentDescriptor.getFileDescriptor(), currentDescriptor.getStartOffset(),
                        currentDescriptor.getLength());
                // MediaPlayer keeps its own reference after setDataSource returns, so the
                // descriptor can be closed here.
                currentDescriptor.close();
                mediaPlayer.prepareAsync();
            }
        } catch (IOException | IllegalStateException ignored) {
        }
    }

    public final boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting focus on the music stream. Focus changes arrive at onAudioFocusChange.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public final void playTrack() {
        prepareTrack();
    }

    public final void replayTrack() {
        prepareTrack();
    }

    public final void playNext() {
        // At the last index without loop, nothing changes: after a completion the player stays
        // stopped.
        if (currentIndex == lastIndex) {
            if (loop) {
                // halt stops the current track and saves its position before the index changes.
                // PlaylistManager then records the new index.
                halt();
                currentIndex = firstIndex;
                new PlaylistManager(this).saveIndex(currentIndex);
                prepareTrack();
            }
        } else {
            halt();
            currentIndex += 1;
            new PlaylistManager(this).saveIndex(currentIndex);
            prepareTrack();
        }
    }

    public final void playPrevious() {
        // Mirrors playNext: at the first index it wraps to lastIndex only when loop is set.
        if (currentIndex == firstIndex) {
            if (loop) {
                halt();
                currentIndex = lastIndex;
                new PlaylistManager(this).saveIndex(currentIndex);
                prepareTrack();
            }
        } else {
            halt();
            currentIndex -= 1;
            new PlaylistManager(this).saveIndex(currentIndex);
            prepareTrack();
        }
    }

    public final void stopPlayback() {
        if (mediaPlayer == null) return;
        if (isPlaying()) {
            // Rewinds before stopping. A stopped player needs prepareTrack again, since
            // startPlayback only starts a player that is not null.
            savePosition(currentIndex, mediaPlayer.getCurrentPosition());
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
        } else {
            // When nothing is playing, the saved position is reset to 0 for the current index.
            savePosition(currentIndex, 0);
            position = 0;
        }
        broadcastState(3);
        resumePosition = 0;
        stopProgressUpdates();
        // Blocks auto-resume on focus gain, and the notification switches to the play button
        // variant.
        resumable = false;
        refreshNotification();
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

    public final void pausePlayback() {
        // Has no effect unless something is playing, so a repeated pause does nothing.
        if (isPlaying()) {
            savePosition(currentIndex, mediaPlayer.getCurrentPosition());
            resumable = false;
            // Kept so that resume, or a later ACTION_PLAY through startPlayback, continues from
            // here.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            if (App.isPlayerVisible())
                broadcastState(1);
            refreshNotification();
            stopProgressUpdates();
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    public final void resume() {
        // With no player, the track is prepared and playback starts through onPrepared and
        // startPlayback instead.
        if (mediaPlayer == null) prepareTrack();
        else if (!isInCall(this) && !isPlaying()) {
            mediaPlayer.start();
            // start comes before the seek, so playback moves to resumePosition right after it
            // begins.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.setVolume(1.0f, 1.0f);
            resumable = true;
            updateNotification();
            if (App.isPlayerVisible())
                broadcastState(0);
            startProgressUpdates();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    public final void createPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running for playback while the screen is off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } else {
            try {
                // reset puts any player state back to idle. A failure there is ignored so
                // preparation can go on.
                mediaPlayer.reset();
            } catch (Exception ignore) {
            }
        }
    }

    public final void releasePlayer() {
        if (mediaPlayer == null) return;
        if (isPlaying()) {
            // Saves the spot only when playing, so the stored position reflects real progress.
            savePosition(currentIndex, mediaPlayer.getCurrentPosition());
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        // Nulling the player makes later calls such as resume and startPlayback go through
        // prepareTrack.
        mediaPlayer = null;
        stopProgressUpdates();
    }

    /**
     * Codes used in this class: 0 playing, 1 paused, 2 progress tick, 3 after stop or halt, 4
     * after a headphone unplug, 7 when startPlayback could not start. Only codes 1 and 2 add
     * duration and position, in seconds.
     */
    public final void broadcastState(int serviceType) {
        Intent broadCastIntent = new Intent("from_service_to_activity");
        broadCastIntent.putExtra("service_type", serviceType);
        broadCastIntent.putExtra("currentFile", currentIndex);
        if (serviceType == 0)//playing
            broadCastIntent.putExtra("playing", true);
        else if (serviceType == 1) {//paused
            try {
                // position is refreshed for code 1 only. A player in a bad state keeps the old
                // value.
                position = mediaPlayer.getCurrentPosition() / 1000;
            } catch (Exception ignore) {
            }
            broadCastIntent.putExtra("playing", false);
            broadCastIntent.putExtra("mediaDuration", duration);
            broadCastIntent.putExtra("mediaPosition", position);
        } else if (serviceType == 2) { // update progress
            broadCastIntent.putExtra("mediaDuration", duration);
            broadCastIntent.putExtra("mediaPosition", position);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
    }

    public final void savePosition(int currentFile, int currentPosition) {
        // apply writes in the background. loadPreferences reads the position key back into
        // resumePosition on the next onCreate.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("saved_audio_index", currentFile);
        editor.putInt("saved_media_position", currentPosition);
        editor.apply();
    }

    public final void createMediaSession() {
        sessionInitialized = true;
        // Lets media buttons reach MediaButtonReceiver, which forwards them to this session.
        ComponentName eventReceiver = new ComponentName(this, MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "QuranMediaSession", 
                eventReceiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0);
        stateBuilder.setActions( PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback(){
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent == null) return super.onMediaButtonEvent(mediaButtonEvent);
                    int keyCode = keyEvent.getKeyCode();
                    int keyAction = keyEvent.getAction();
                    // Only the first key-down is handled, so key-up and auto-repeat events from a
                    // held button do not toggle more than once.
                    if (keyEvent.getRepeatCount() == 0 && keyAction == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                if (mediaPlayer != null) {
                                    if (isPlaying()) {
                                        actionPendingIntent(1);
                                        pausePlayback();
                                        updateMetadata();
                                    } else {
                                        actionPendingIntent(0);
                                        startPlayback();
                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                playTrack();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                pausePlayback();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                playNext();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                playPrevious();
                                break;
                        }
                    }
                }
                // The event is always passed on to the base handler, including keys handled above.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        // Notification channels exist from Android O onward, and the builders use the channel id
        // created there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)createChannel();
    }

    public final void startProgressUpdates() {
        if (progressHandler == null) progressHandler = new Handler();
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop always reschedules itself. It only sends code 2 while the player view
                // is visible and the track is playing.
                if (mediaPlayer != null && App.isPlayerVisible()) {
                    if (isPlaying()) {
                        position = mediaPlayer.getCurrentPosition() / 1000;
                        broadcastState(2);
                    }
                }
                // Runs about once a second until stopProgressUpdates removes it.
                progressHandler.postDelayed(this, 1000);
            }
        });
    }

    public final void stopProgressUpdates() {
        if (progressHandler != null) {
            // A null token removes every pending callback. progressHandler is then nulled so the
            // next start builds a fresh Handler.
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    /**
     * A lighter stop used before switching tracks. Unlike stopPlayback it leaves the notification
     * and session state alone and saves nothing when not playing.
     */
    public final void halt() {
        if (mediaPlayer == null) return;
        if (isPlaying()) {
            savePosition(currentIndex, mediaPlayer.getCurrentPosition());
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
        }
        broadcastState(3);
        resumePosition = 0;
        stopProgressUpdates();
        resumable = false;
    }

    public final void updateNotification() {
        // Clamped the same way as in prepareTrack, so the title matches the track that plays.
        if (currentIndex > lastIndex || currentIndex < firstIndex)
            currentIndex = firstIndex;
        try {
            if (currentIndex < 115) {
                currentTitle = getString(R.string.sura) + " " + getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                        substring(0, 3)), null, getPackageName()));
            } else
                currentTitle = getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                        substring(0, 3)), null, getPackageName()));
        } catch (Exception ignore) {
        }
        // Does nothing until startForegroundNotification has built pauseBuilder.
        if (pauseBuilder != null) {
            pauseBuilder.setContentText(currentTitle);
            mNotifyMgr.notify(NOTIFICATION_ID, pauseBuilder.build());
        }
    }

    public final void startForegroundNotification() {
        Context context = getApplicationContext();
        if (currentIndex > lastIndex || currentIndex < firstIndex)
            currentIndex = firstIndex;
        try {
            if (currentIndex < 115) {
                currentTitle = getString(R.string.sura) + " " + getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                        substring(0, 3)), null, getPackageName()));
            } else
                currentTitle = getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                        substring(0, 3)), null, getPackageName()));
        } catch (Exception ignore) {
        }
        // Built each call; the same request code and action make it match the pending intent in
        // the cached builder.
        PendingIntent pauseIntent = actionPendingIntent(1);
        PendingIntent content = contentIntent();
        if (pauseBuilder == null) {
            // Built once and reused. Later calls change only the large icon, ticker and content
            // text.
            pauseBuilder = new NotificationCompat.Builder(context, "com.allevia.quran")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(content)
                    .setDeleteIntent(content)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(android.R.drawable.ic_media_previous, "", actionPendingIntent(3))
                    .addAction(android.R.drawable.ic_media_pause, "", pauseIntent)
                    .addAction(android.R.drawable.ic_media_next, "", actionPendingIntent(2))
                    .setShowWhen(false)
                    .setWhen(0)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(mediaSession.getSessionToken()));
        }
        if (artwork != null) pauseBuilder.setLargeIcon(artwork);
        pauseBuilder.setTicker(getString(R.string.app_name));
        pauseBuilder.setContentText(currentTitle);
        // NOTIFICATION_ID is shared with every notify call, so later updates replace this
        // notification in place.
        startForeground(NOTIFICATION_ID, pauseBuilder.build());
        foregroundStarted = true;
    }

    public final void createChannel(){
        final String channelName = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(
                "com.allevia.quran",
                channelName, NotificationManager.IMPORTANCE_LOW
        );
        if (mNotifyMgr.getNotificationChannel(channelName) == null) {
            mNotifyMgr.createNotificationChannel(channel);
        }
    }

    public final void refreshNotification(){
        // Shown while paused or stopped, replacing the pause variant under the same id.
        NotificationCompat.Builder builder = buildPlayNotification();
        mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    public final NotificationCompat.Builder buildPlayNotification(){
        Context context = getApplicationContext();
        // Same title logic as in startForegroundNotification, but without clamping the index. An
        // out-of-range index throws inside the try and keeps the old title.
        try {
            if (currentIndex < 115) {
                currentTitle = getString(R.string.sura) + " " + getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].substring(0, 3)), null, getPackageName()));
            } else {
                currentTitle = getString(getResources().getIdentifier("string/SurAr" + Integer.parseInt(trackFiles[currentIndex].
                        substring(0, 3)), null, getPackageName()));
            }
        } catch (Exception ignore) {
        }
        PendingIntent content = contentIntent();
        PendingIntent playIntent = actionPendingIntent(0);
        if (playBuilder == null) {
            playBuilder = new NotificationCompat.Builder(context, "com.allevia.quran")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(content)
                    .setDeleteIntent(content)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(android.R.drawable.ic_media_previous, "", actionPendingIntent(3))
                    .addAction(android.R.drawable.ic_media_play, "", playIntent)
                    .addAction(android.R.drawable.ic_media_next, "", actionPendingIntent(2))
                    .setShowWhen(false)
                    .setWhen(0)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(mediaSession.getSessionToken()));
        }
        if (artwork != null) playBuilder.setLargeIcon(artwork);
        playBuilder.setContentText(currentTitle);
        return playBuilder;
    }

    public final PendingIntent contentIntent() {
        Context context = getApplicationContext();
        // From Android S on, a pending intent must declare whether it is mutable, so
        // FLAG_IMMUTABLE is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return PendingIntent.getActivity(context, 0, new Intent(context, PlayerActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
        return PendingIntent.getActivity(context, 0, new Intent(context, PlayerActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 0 = play, 1 = pause, 2 = next, 3 = previous; the value is also the request code
    public final PendingIntent actionPendingIntent(int action) {
        // An explicit intent to this service, so a tap arrives at onStartCommand and handleCommand
        // with the matching action. Any other value returns null.
        Intent intent = new Intent(this, MediaPlaybackService.class);
        switch (action) {
            case 0:
                intent.setAction("com.allevia.quran.ACTION_PLAY");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);

            case 1:
                intent.setAction("com.allevia.quran.ACTION_PAUSE");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);

            case 2:
                intent.setAction("com.allevia.quran.ACTION_NEXT");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);

            case 3:
                intent.setAction("com.allevia.quran.ACTION_PREVIOUS");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);

            default:
                // do nothing
        }
        return null;
    }

    public final void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        // Leaves the foreground state and removes its notification, in addition to the cancel
        // above.
        stopForeground(true);
    }

    public final void updateMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.app_name));
        // The track title goes in the artist field, while the title field carries the app name.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTitle);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
        // Duration, in milliseconds, is included only while playing.
        if (isPlaying()) metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());
        mediaSession.setMetadata(metadataBuilder.build());
    }
    
    public final void updatePlaybackState(int state) {
        // The session position is the live position only while playing, and 0 otherwise. The speed
        // is 1.
        long currentPosition = mediaPlayer != null && mediaPlayer.isPlaying() ?
                mediaPlayer.getCurrentPosition() : 0;
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(state, currentPosition, 1f);
        stateBuilder.setActions( PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_FAST_FORWARD);

        mediaSession.setPlaybackState(stateBuilder.build());
    }
    
    /**
     * The audio mode tells whether a call is active, and startPlayback and resume then refuse to
     * start.
     */
    public final boolean isInCall(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

    public final void loadPreferences() {
        // The key is "Shuffle" with a capital S. The defaults are shuffle on, repeat off and loop
        // off.
        shuffle = prefs.getBoolean("Shuffle", true);
        repeat = prefs.getBoolean("repeat", false);
        loop = prefs.getBoolean("loop", false);
        resumePosition = prefs.getInt("saved_media_position", 0);
    }

    public final void handleStatusUpdate() {
        // Without a player nothing is broadcast. Otherwise code 1 or code 0 is sent and the
        // session metadata is refreshed.
        if (mediaPlayer != null) {
            if (!isPlaying()) {
                broadcastState(1);
            } else broadcastState(0);
            updateMetadata();
        }
    }

    public final boolean isPlaying() {
        try {
            // isPlaying throws if the player is in a bad state. That case counts as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception ignored) {
            return false;
        }

    }

    public final boolean abandonAudioFocus() {
        boolean result = true;
        try {
            // Returns true if focus was never requested (audioManager still null) or if abandoning
            // succeeded.
            if (audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED != audioManager.abandonAudioFocus(this)) {
                result = false;
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    public final void handleSeek(Intent intent) {
        // The value goes straight to seekTo as milliseconds. Without the extra it falls back to
        // position.
        int position = intent.getIntExtra("seekPosition", this.position);
        if (mediaPlayer != null) {
            resumePosition = position;
            if (isPlaying()) {
                mediaPlayer.seekTo(position);
            } else {
                // When not playing, resume starts the player and seeks to the new resumePosition,
                // so a seek also resumes playback.
                resume();
            }
        }
    }

    /**
     * Only clients in the same process can use this binder to reach the service instance.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    public class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent when output is about to move to the speaker, for example when headphones are
            // unplugged. Playback pauses and listeners get code 4.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayback();
                broadcastState(4);
            }
        }
    }

}
