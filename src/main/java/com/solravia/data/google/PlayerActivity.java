/*
 * Plays the audio files in the asset folder "med" through MediaPlaybackService and mirrors its
 * state on screen. Commands go to the service as intents carrying action strings. Status comes
 * back as local broadcasts on "from_service_to_activity", which update the seek bar, times, play
 * icon and title. currentIndex is the shared track position: it is set from the launch intent,
 * from the stored playlist, from the click handlers and from each broadcast, and it indexes
 * mediaFiles when the title is built. The class also drives a custom volume slider made of a track
 * and a thumb layout. The slider maps finger position to STREAM_MUSIC volume and sends the user to
 * Settings for notification policy access when setting the volume throws a SecurityException.
 */
package com.solravia.data.google;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allevia.tohfah.App;
import com.allevia.tohfah.R;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import unnamed.PlaylistManager;

/**
 * UI references and playback state sit in public fields because the anonymous listeners, the
 * receiver and the timer all read and write them.
 */
public class PlayerActivity extends AppCompatActivity {

	
	public ImageView playButton, prevButton, nextButton, repeatButton, homeButton; 
	public	TextView currentTimeText, durationText, statusText, titleText;
	public	ImageView coverImage, speakerButton;
	public LinearLayout volumeTrack, volumeThumb,speakerLayout; 
	public SeekBar seekBar;
	/**
	 * Stored by the volume track's touch listener just before adjustVolumeFromTouch reads its x,
	 * so that method works only after a touch has arrived.
	 */
	public MotionEvent lastTouchEvent;
	/**
	 * Static, and nulled in onDestroy; toggleMute and updateVolumeUi fetch the service again when
	 * they find it null.
	 */
	public static AudioManager audioManager;
	/**
	 * Track index N in this class, in the service extras and in broadcasts refers to
	 * mediaFiles[N].
	 */
	public String[] mediaFiles;
	public String currentTitle;
	
	public SharedPreferences prefs;
	
	/**
	 * firstIndex and lastIndex bound prev/next wrapping and the range check in updateTitle; with
	 * 10 files they are 0 and 9.
	 */
	public int currentIndex, firstIndex, lastIndex;
	/**
	 * loop is only read from preferences here; repeat is toggled, saved and sent to the service by
	 * onRepeatClick.
	 */
	public boolean loop, repeat;
	public boolean finishing = false;
	/**
	 * firstResume installs the volume track listener once; skipResume drops the status request on
	 * the first onResume, which follows onCreate starting playback itself.
	 */
	public boolean firstResume=true, skipResume = true, speakerLayoutShown = false, ready = true;
	
	/**
	 * At most one countdown is pending, because startHideTimer cancels the previous one and
	 * onDestroy cancels the last.
	 */
	public CountDownTimer hideTimer;
	
	public PlaylistManager playlist;
	
	//Service connection
	public boolean serviceBound = false;
	/**
	 * serviceBound becomes true only in onServiceConnected; sendServiceAction and playMedia use it
	 * to choose between sending a command and starting the service afresh.
	 */
	public MediaPlaybackService boundService;
	
	
  /**
   * Order matters here: mediaFiles must be loaded before the index bounds and the title,
   * preferences before updateRepeatIcon, and views before anything that touches buttons or text.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  setContentView(R.layout.playerdialog);
	  
	  // Lock portrait below API 26
	  try {
		  // Failures from the orientation request are swallowed so they cannot stop the screen
		  // from opening.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  }
	  } catch (Exception e){}
	  
	  // Audio Files
	  try {
		mediaFiles = getAssets().list("med");
	  } catch (IOException e) {
		e.printStackTrace();
	  }
	  
	  // Get index of first and last file ( id only )
	  firstIndex = 0;
	  // lastIndex is derived from the asset count; for example, 10 files give lastIndex 9.
	  lastIndex = mediaFiles.length-1;
	  
	  
	  // Get current file id and saved position
	  currentIndex = getIntent().getIntExtra("STREAM1", 1);
	  // Both extras fall back to defaults when absent: track 1 and position 0, which is handed to
	  // the service as its start position.
	  int savedMediaPosition = getIntent().getIntExtra("saved_media_position", 0);
	  
	  playlist = new PlaylistManager(getApplicationContext());
	  // A recreated player, such as after rotation, shows the track that the service saved last.
	  if (savedInstanceState == null) playlist.setCurrentIndex(currentIndex);
	  else currentIndex = playlist.getCurrentIndex();
	  
	  /// Load user settings
	  prefs = PreferenceManager.getDefaultSharedPreferences(this);
	  loadPreferences(); //load loop AND repeat values
	  
	  // The receiver is registered before playback is started below, so status broadcasts from the
	  // newly started service can reach it.
	  LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("from_service_to_activity") );
	  
	  // bindViews must run first, because playMedia enables the prev/next buttons and updateTitle
	  // writes titleText.
	  bindViews(); // UI
	  // A recreated player binds to the running service instead of restarting its track.
	  if (savedInstanceState == null) playMedia(savedMediaPosition); // play media
	  else bindService(new Intent(this, MediaPlaybackService.class), serviceConnection, 0);
	  setClickListeners(); // Assign Listeners
	  updateTitle(); // update title
	  attachSeekListener(); // Add Listener to Seekbar

	  // Touching the volume icon toggles mute
      volumeIcon.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              try {
            	  toggleMute();
              }catch(SecurityException e) { // notification policy access not granted yet
            	  requestMutePolicy();
              }
              // Returning false leaves the touch event unconsumed.
              return false;
          }
      }); 
      // The audio manager is fetched only after the listeners are set; toggleMute fetches it
      // itself if a touch comes first.
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Three seconds after opening, the timer hides the speaker layout.
      startHideTimer(3000);
      // Besides setting the icon, this shows the repeat on/off toast at every start.
      updateRepeatIcon(); // show repeat state
  }
  
  
  
  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
	  super.onSaveInstanceState(outState, outPersistentState);
	  // The binding flag is stored under "serviceStatus" and read back in onRestoreInstanceState.
	  outState.putBoolean("serviceStatus", serviceBound);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  serviceBound = savedInstanceState.getBoolean("serviceStatus");
  }

/**
 * Volume keys only refresh the slider here; the system's own volume change happens in the default
 * handling reached through super.
 */
@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
	  if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		  // Refreshing on both key down and key up lets the slider catch the level after the
		  // default handling has changed it.
		  updateVolumeUi(audioManager, volumeTrack,volumeThumb);
	  }
	  else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		  updateVolumeUi(audioManager, volumeTrack,volumeThumb);
	  }
	  else if (keyCode == KeyEvent.KEYCODE_BACK) {
		  // Action 7 asks the service to stop. The finishing flag tells onDestroy to release
		  // the views and the stored playlist. A destroy without it, such as on recreation,
		  // keeps them.
		  sendServiceAction(7,0);
		  // Result code 1 reaches any caller that started this screen for a result.
		  setResult(1, new Intent());
		  finishing = true;
		  finish();
		  return true;
	  }
	  return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) 
  {
	  if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 	  {
		  updateVolumeUi(audioManager, volumeTrack,volumeThumb);
	  }
	  else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 	  {
		  updateVolumeUi(audioManager, volumeTrack,volumeThumb);
	  }
	  return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onDestroy() {
	  App.clearPlayerVisible();
      cancelTimer(hideTimer);

      // Every destroy, recreation included, releases the receiver, the binding and the static
      // views and context.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      if (serviceBound) {
    	  unbindService(serviceConnection);
      }
      serviceBound =false;
      volumeIcon=null;audioManager=null;

	  // The rest of the teardown runs only when the user leaves with Back.
	  if (finishing) {
		  
		  seekBar.clearFocus();
		  seekBar.setOnSeekBarChangeListener(null);
		  seekBar = null;
          
		  playButton.setOnClickListener(null);
		  prevButton.setOnClickListener(null);
		  nextButton.setOnClickListener(null);
		  homeButton.setOnClickListener(null);
		  repeatButton.setOnClickListener(null);
		  
		  playButton = null;
		  prevButton = null;
		  nextButton = null;
		  repeatButton=null;
		  homeButton=null;
		  coverImage=null;
		  currentTimeText=null;
		  statusText=null;
		  titleText=null;
		  durationText=null;
		  currentTitle=null;

          boundService=null;
  		  
          new PlaylistManager(getApplicationContext()).clear();
          
          volumeTrack=null;volumeThumb=null;speakerLayout=null;lastTouchEvent=null;speakerButton=null;
          
	      prefs = null;
		  
	  }
      super.onDestroy();
      Runtime.getRuntime().gc();
    }

  @Override
  public void onPause() {
      super.onPause();
	  // onResume marks the player visible again, so visibility tracks the foreground state.
	  App.clearPlayerVisible();
  }

	@Override
	public void onResume() {
		super.onResume();
		if (firstResume){
			firstResume = false;
			// The listener is attached from onResume, once, rather than in onCreate.
			setSpeakerTouchListener(volumeTrack);
		}
		App.markPlayerVisible();
		
		// skip the status request on the first resume
		if (skipResume){skipResume = false;}
		else {sendServiceAction(5, 0);}
		  
	}

	@Override
	public void onStop() {
      super.onStop();
    }

	
	//********** Media Service ****************//

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the service to return its LocalBinder from onBind.
			MediaPlaybackService.LocalBinder localBinder = (MediaPlaybackService.LocalBinder) binder;
			boundService = localBinder.getService();
			serviceBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the flag false, the next sendServiceAction starts playback again through
			// playMedia(0) instead of sending its command.
			serviceBound = false;
		}
	};
	
	//********** Send Actions to Service ****************//
	
	
	public final void sendServiceAction(int action, int seekPosition) {
        // Each action code maps to one intent action; only repeat (code 2) and seek (code 4) add
        // extras, with the repeat flag and the position in milliseconds.
        Intent serviceIntent = new Intent(this, MediaPlaybackService.class);
        switch (action) {
            case 0: // Next
                serviceIntent.setAction("com.allevia.quran.ACTION_NEXT");
                break;
            case 1: // Previous
                serviceIntent.setAction("com.allevia.quran.ACTION_PREVIOUS");
                break;
            case 2: // Repeat
                serviceIntent.setAction("com.allevia.quran.ACTION_UPDATE_REPEAT");
                serviceIntent.putExtra("repeat", repeat);
                break;
            case 3: // Play/Pause
                serviceIntent.setAction("com.allevia.quran.ACTION_PLAY_PAUSE");
                break;
            case 4: // Seek
                serviceIntent.setAction("com.allevia.quran.ACTION_SEEK");
                serviceIntent.putExtra("seekPosition", seekPosition);
                break;
            case 5: // Update activity status
                serviceIntent.setAction("com.allevia.quran.ACTION_STATUS_UPDATE");
                break;
            case 7: 
                serviceIntent.setAction("com.allevia.quran.ACTION_STOP_SELF");
                break;
        }

        // When unbound, the built intent is not sent; the current track restarts from position 0
        // instead.
        if (!serviceBound) {
        	playMedia(0);
        }else {
			try {
				startService( serviceIntent);
			} catch (Exception e) { //background
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    			startForegroundService(serviceIntent);
	    		}else {
				startService(serviceIntent);
	    		}
			}
        }
        
	      // Next and previous are re-enabled here after the click handlers disabled them for the
	      // command.
	      prevButton.setEnabled(true); // enable next & previous
	      nextButton.setEnabled(true);
	      // Refreshes the title from currentIndex, which the click handlers may have just moved.
	      updateTitle();
    }
	
	public final void playMedia(int savedMediaPosition) {
		// serviceBound turns true only later, in onServiceConnected, so calls that arrive before
		// the connection also take this branch.
		if (!serviceBound) {
			Intent playerIntent = new Intent(this, MediaPlaybackService.class);
			playerIntent.putExtra("saved_media_position", savedMediaPosition);
			playerIntent.putExtra("STREAM1", currentIndex);
			playerIntent.setAction("PLAY_NEW_MEDIA");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    			startForegroundService(playerIntent);
    		}else {
    			startService(playerIntent);
    		}
			// BIND_AUTO_CREATE binds to the service instance that the start request above creates.
			bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}else {
			// No endless recursion: sendServiceAction calls back into playMedia only while
			// unbound, and this branch runs only while bound.
			sendServiceAction(6, 0);
		}
	      prevButton.setEnabled(true); // enable next & previous
	      nextButton.setEnabled(true);
	      updateTitle();
	}

	
	//********** Receiver ****************//
	
	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
	        // service_type selects the update; a missing "currentFile" extra leaves currentIndex
	        // as it was.
	        int status = receivedIntent.getIntExtra("service_type", 0);
	        currentIndex = receivedIntent.getIntExtra("currentFile", currentIndex);
	        if (status==0) {
			        updatePlayState(true);
			        updateTitle();
	        } else if (status==1) {
		        	// The service reports seconds; times 1000 gives the milliseconds that the seek
		        	// bar and formatTime use. For example, duration 95 gives max 95000 and the
		        	// text "01:35".
		        	int duration = receivedIntent.getIntExtra("mediaDuration", 0);
		        	int position = receivedIntent.getIntExtra("mediaPosition", 0);
			        seekBar.setMax(duration*1000);
			        seekBar.setProgress(position*1000);
			        currentTimeText.setText(formatTime(position*1000)); //current media time
			        durationText.setText(formatTime(duration*1000)); //media duration
			        updatePlayState(false);
			        updateTitle();
	        } else if (status==2) { // update seek bar and times
		        	int duration = receivedIntent.getIntExtra("mediaDuration", 0);
		        	int position = receivedIntent.getIntExtra("mediaPosition", 0);
			        seekBar.setMax(duration*1000);
			        seekBar.setProgress(position*1000);
			        currentTimeText.setText(formatTime(position*1000)); //current media time
			        durationText.setText(formatTime(duration*1000)); //media duration
			        // switch play button to pause
			        updatePlayState(true);
	        } else if (status==3) {
			        updatePlayState(false);
			    	seekBar.setProgress(0);
			        currentTimeText.setText("00:00");
	        } else if (status==4) {
		    	showToast(getString(R.string.headsetUnPlugged));
	        } else if (status==5) {
	        	titleText.setText(getString(R.string.text_reading_failed));
	        } else if (status==6) { // restart the app
				// Status 6 relaunches the app's launch activity in a new task, then ends the whole
				// process.
				context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName()).getComponent()));
			     // get out
			     Runtime.getRuntime().exit(0);
	        } else if (status==7) { //show message and paused state
	        	showToast(getString(R.string.active_call));
		        updatePlayState(false);
	        }
		}
	};

	public final void updateRepeatIcon() {
       // The toast comes with every call, so the startup call in onCreate shows it too.
       if (repeat) {
   	      repeatButton.setImageResource(R.drawable.ic_repeat_on);
   	      showToast(getString(R.string.repeat_on));

       }else {   
   	      showToast(getString(R.string.repeat_off));
   	      repeatButton.setImageResource(R.drawable.ic_repeat_off);
		}
	}	
	
	//************** Controls **************//

	private void onPlayClick(View view) {
			sendServiceAction(3, 0); // Play/Pause
	}

	/**
	 * Both buttons stay disabled until the command is sent or the end of the list is reached.
	 */
	private void onNextClick(View view) {
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
	    // if last in playlist
	    currentIndex= playlist.getCurrentIndex();
	    // At the end: with lastIndex 9 and index 9, loop true wraps to 0 and sends next, while
	    // loop false only shows a toast and re-enables the buttons.
	    if (currentIndex == lastIndex) {
	      if (loop) {
		      currentIndex = firstIndex;
		      sendServiceAction(0, 0);
		      showToast(getString(R.string.next));
	      }else {
		        showToast(getString(R.string.last_file)); //last index
	        	prevButton.setEnabled(true);
	            nextButton.setEnabled(true);
	      }
	    }else {
	      currentIndex++;
	      showToast(getString(R.string.next));
	      sendServiceAction(0, 0);
	    }
	}

	private void onHomeClick(View view) {
	    showToast(getString(R.string.background));
	    // Opens the home screen without finishing this activity, so the Back-only teardown in
	    // onDestroy does not run.
	    Intent i = new Intent(Intent.ACTION_MAIN);
	    i.addCategory(Intent.CATEGORY_HOME);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i);
	}

	private void onSpeakerClick(View view) {
        // speakerLayoutShown is true while the speaker volume layout is visible. Each click flips
        // both.
        if (speakerLayoutShown){
        	speakerButton.setImageResource(R.drawable.volume_on);
        	speakerLayout.setVisibility(View.GONE);
        }else {
        	speakerButton.setImageResource(R.drawable.volume_on_green);
        	speakerLayout.setVisibility(View.VISIBLE);
        }
        speakerLayoutShown=!speakerLayoutShown;
        // The thumb position depends on the track's measured width, so it is recomputed after the
        // layout changes visibility.
        updateVolumeUi(audioManager, volumeTrack, volumeThumb);
	}

	private void onPrevClick(View view) {
           nextButton.setEnabled(false);
           prevButton.setEnabled(false);
	      // if is first in playlist
	      currentIndex= playlist.getCurrentIndex();
	      // Mirrors onNextClick: at index 0 with loop on, the index wraps to lastIndex; with loop
	      // off, nothing is sent.
	      if (currentIndex == firstIndex) {
	        if (loop){
		          currentIndex = lastIndex;
		          showToast(getString(R.string.prev));
		          sendServiceAction(1, 0);
	        }else{
		          showToast(getString(R.string.first_file)); //first index
	        		prevButton.setEnabled(true);
	            nextButton.setEnabled(true);
	        }
	      }else {
	        currentIndex--;
	        showToast(getString(R.string.prev));
	        sendServiceAction(1, 0);
	      }
	}

	private void onRepeatClick(View view) {
		// The order is flip the flag, show it, persist it, then send the new value to the service
		// in the "repeat" extra.
		repeat =!repeat;
		updateRepeatIcon();
		savePreference("repeat", repeat);
        sendServiceAction(2, 0); // Repeat state changed
	}

	

	
	
	//************** Volume **************//

	
	/**
	 * Check for notification policy access, then toggle mute
	 */
	  public final void requestMutePolicy() {
		  // Policy access exists only from API 23, so older versions return without toggling.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // not needed before API 23
			  return;
		  }
          NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
          if (notificationManager.isNotificationPolicyAccessGranted()) {
              // Access is already granted here, so the toggle is retried directly.
              toggleMute();
          }else {
              // Open Settings screen
              Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
              // Request codes 2 and 3 come back to onActivityResult, which goes on only if access
              // has been granted meanwhile.
              startActivityForResult(intent,2);
          }
	  }
	/**
	 * Check for notification policy access and update volume from touch
	 */
	  public final void requestRingPolicy() {
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // not needed before API 23, Marshmallow
			  return;
		  }
          NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
          if (notificationManager.isNotificationPolicyAccessGranted()) {
        	  // With access granted, the stored touch is applied again.
        	  adjustVolumeFromTouch();
          }else {
              // Open Settings screen
              Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
              startActivityForResult(intent,3);
          }
	  }
	  
	  
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // resultCode is ignored; access is checked again directly, because the Settings screen
	        // returns no meaningful result.
	        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	        // Returning without access leaves the volume alone, so Settings does not open again.
	        if (requestCode == 2 && notificationManager.isNotificationPolicyAccessGranted()) {
	        	requestMutePolicy();
	        } else if (requestCode == 3 && notificationManager.isNotificationPolicyAccessGranted()) {
	        	requestRingPolicy();
	        }
	    }

	
	/**
	 * Toggle music stream between muted and max volume
	 */
	public final void toggleMute() {
        if (audioManager == null) {audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);}
        // Only level 0 counts as muted. For example, with max 15, level 0 goes to 15 and level 7
        // goes to 0; flags 0 show no system volume panel.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)==0) { // muted, restore max volume
      	  int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(
              AudioManager.STREAM_MUSIC,
              maxVolume,
              0);
            updateVolumeUi(audioManager, volumeTrack, volumeThumb);
        }else { // mute now
          audioManager.setStreamVolume(
              AudioManager.STREAM_MUSIC,
              0,
              0);
          updateVolumeUi(audioManager, volumeTrack,volumeThumb);
        }
	}
	
	
	
	/**
	 * Static and assigned in bindViews; updateVolumeUi looks it up again when it is null, and
	 * onDestroy clears it.
	 */
	public static ImageView volumeIcon;
	
	
	/**
	 * The parameter shadows the static field; a null argument is replaced only locally.
	 */
	public final void updateVolumeUi(AudioManager audioManager, LinearLayout track, LinearLayout thumb) {
	    if (audioManager == null) {
	        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    }

	    float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // The thumb's x is proportional to the volume; for example, track 300, thumb 20, max 14
	    // and level 7 give 280 / 14 × 7 = 140.
	    float newX = ((track.getWidth() - thumb.getWidth()) / maxVolume) * currentVolume;
	    thumb.setX(newX);

	    if (volumeIcon == null) {
	        volumeIcon = findViewById(R.id.vol_speaker);
	    }

	    // The icon is chosen from the thumb's position rather than the stream level, and x is 0
	    // exactly when the level is 0 once the views have widths.
	    if (thumb.getX() == 0) {
	        volumeIcon.setImageResource(R.drawable.volume_muted);
	        speakerButton.setImageResource(R.drawable.volume_muted);
	    } else {
	        volumeIcon.setImageResource(R.drawable.volume_on);
	        if (!speakerLayoutShown) {
	        	speakerButton.setImageResource(R.drawable.volume_on);
	        }else {
	        	speakerButton.setImageResource(R.drawable.volume_on_green);
	        }
	    }
	    
	}
	
	/**
	 * This handle volume following user finger
	 */
	@SuppressLint("ClickableViewAccessibility")
	public final void setSpeakerTouchListener(LinearLayout volumeTrack) {
		volumeTrack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
           	 // Stored for adjustVolumeFromTouch, which reads only its x coordinate.
           	 lastTouchEvent = event;
	             try {
	            	 adjustVolumeFromTouch();
	               }catch(SecurityException e) { // notification policy access not granted yet
	            	   requestRingPolicy();
	               }
              // Returning true consumes the gesture, so the move events of a drag keep arriving
              // and the volume follows the finger.
              return true;
             }
        });
	}
	
	
	public final void adjustVolumeFromTouch() {
         float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         float trackWidth = volumeTrack.getWidth() - volumeThumb.getWidth();
         // step is pixels per volume level. For example, trackWidth 280 and max 14 give a step of
         // 20; a touch at x 110 with a 20 px thumb puts the thumb at 100, which sets volume 5.
         float step = trackWidth / maxVolume;
         // Centres the thumb under the finger; the clamps below run only after the volume has been
         // set from this raw position.
         volumeThumb.setX(lastTouchEvent.getX() - (volumeThumb.getWidth() / 2));
         if (volumeThumb.getX()>=0) {
              audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volumeThumb.getX()/step), 0);
         }
         if (volumeThumb.getX()>=(trackWidth)) {
             volumeThumb.setX(trackWidth); // prevent thumb from jump to right
         }
         // A touch left of half the thumb width, such as x 5 with a 20 px thumb, gives x -5, which
         // clamps to 0 and mutes.
         if (volumeThumb.getX()<=0) {
        	 volumeThumb.setX(0); // prevent thumb from jump to left
             audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
             volumeIcon.setImageResource(R.drawable.volume_muted);
         	 speakerButton.setImageResource(R.drawable.volume_muted);
         }else {
                 volumeIcon.setImageResource(R.drawable.volume_on);
                 if (!speakerLayoutShown) {
                 	 speakerButton.setImageResource(R.drawable.volume_on);
                 }else {
                 	speakerButton.setImageResource(R.drawable.volume_on_green);
                 }
         }
	}

	//***************** Seek Bar ************************/
	
	  public final void attachSeekListener() {
			  // Progress values are milliseconds, because the receiver sets max and progress in
			  // milliseconds.
			  seekBar.requestFocus();
			  seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	              @Override
				  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		              // Skipping changes that are not from the user keeps each status broadcast's
		              // setProgress from sending a seek straight back to the service.
		              if (!fromUser) return;
	            	  sendServiceAction(4, progress); // seek
	              }
	              @Override
	              public void onStartTrackingTouch(SeekBar seekBar) {}
	              @Override
	              public void onStopTrackingTouch(SeekBar seekBar) {}
	          });
	  }

	
	/**
	 * Load saved preferences: loop & repeat
	 */
	public final void loadPreferences() {
		// Both flags default to false when they have never been saved.
		loop = prefs.getBoolean("loop", false);
		repeat = prefs.getBoolean("repeat", false);
	}

    /**
     * Save playback states
     */
    public final void savePreference(String key, boolean value) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply writes in the background and does not report failure.
        editor.apply();
    }
	
	
	// ************************ UI  ********************************
	
	public final void bindViews() {
		// The layout must contain every id looked up here; the fields stay null for any it lacks,
		// and later calls on them would fail.
		volumeIcon = findViewById(R.id.vol_speaker);
		seekBar = findViewById(R.id.seekBar);
		playButton = findViewById(R.id.btnplay);
	    prevButton = findViewById(R.id.btnprev);
	    nextButton = findViewById(R.id.btnnext);
	    repeatButton = findViewById(R.id.btnrpeat);
	    homeButton = findViewById(R.id.btnhome);
	    speakerButton = findViewById(R.id.btspeaker);
	    currentTimeText = findViewById(R.id.currentTime);
	    durationText = findViewById(R.id.duration);
	    titleText = findViewById(R.id.title);
	    coverImage = findViewById(R.id.img_songs);
	    statusText = findViewById(R.id.ld);
	    coverImage.setBackgroundResource(R.drawable.ic_my_library_music_blue_500_24dp);
	    speakerLayout = findViewById(R.id.speaker_layout);
        volumeTrack = findViewById(R.id.linearLayout_t);
        // The track is made visible here, while the speaker layout around it is shown and hidden
        // by the click handler and the timer.
        volumeTrack.setVisibility(View.VISIBLE);

        volumeThumb = findViewById(R.id.button_t);
        
	}
	
	public final void setClickListeners() {
		  // Method references route each click to its handler with the clicked view.
		  playButton.setOnClickListener(this::onPlayClick);
		  prevButton.setOnClickListener(this::onPrevClick);
		  homeButton.setOnClickListener(this::onHomeClick);
		  speakerButton.setOnClickListener(this::onSpeakerClick);
		  nextButton.setOnClickListener(this::onNextClick);
		  repeatButton.setOnClickListener(this::onRepeatClick);
	}
	
    public final void cancelTimer(CountDownTimer timer) {
        // A null timer, which is the case before startHideTimer has run, is ignored.
        if (timer != null) {
            timer.cancel();
        }
    }
    
    
    
    /***
     * Change media icon between play & pause & status
     */
    public final void updatePlayState(boolean playing) {
        // false shows the play icon and the "paused" text; true shows the pause icon and the
        // "playing" text.
        if(!playing){
            playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
            statusText.setText(getString(R.string.paused));
        }else {
            playButton.setImageResource(R.drawable.ic_pause_black_18dp);
            statusText.setText(getString(R.string.playing));
        }
    }
	
    /**
     * Update title by resources strings
     */
	public final void updateTitle() { 
    	  // An index outside the range falls back to the first file; for example, 12 with
    	  // lastIndex 9 becomes 0.
    	  if ((currentIndex > lastIndex) || (currentIndex < firstIndex)) { // start over
    		  currentIndex=firstIndex;
    	  }
      String mediaName = mediaFiles[currentIndex];
      int number;
      String resourceName;
      // The file name must begin with three digits: a name starting "012" gives 12 and the
      // resource "string/SurAr12". Shorter or non-numeric names throw.
      number = Integer.parseInt(mediaName.substring(0, 3)); // leading three-digit number of the file name
      resourceName ="string/SurAr"+number; // get data from strings by name
      // getIdentifier returns 0 when no such string exists, and getString then throws.
      int id = getResources().getIdentifier  (resourceName, null, getPackageName());
      currentTitle = getString(id);
      titleText.setText(currentTitle);
	}


	/**
	 * Start/Restart timer speaker icon and volume
	 */
	 public final void startHideTimer(int milliseconds) {
	        // Cancelling first leaves one countdown at a time, so a restart pushes the hide
	        // further away.
	        cancelTimer(hideTimer);
	        // The interval equals the total, so onTick does no work. onFinish hides the speaker
	        // layout and resets speakerLayoutShown to false.
	        hideTimer = new CountDownTimer(milliseconds, milliseconds) {
	            @Override
	            public void onTick(long millisUntilFinished) {
	            }
	            @Override
	            public void onFinish() {
	            	speakerButton.setImageResource(R.drawable.volume_on);
	            	speakerLayout.setVisibility(View.GONE);
	            	updateVolumeUi(audioManager, volumeTrack, volumeThumb);
	            	speakerLayoutShown=false;
	            }
	        }.start();
	    }
	 
	
	// ****************************  Extra Functions  ********************************************
	
	/**
	 * Show a short toast message
	 */
	public final void showToast(String msg) {
		try {
			// Exceptions from making or showing the toast are swallowed so they do not reach the
			// caller.
			Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
		} catch (Exception ignored) {
	    }
	}
	
    /**
     * Time formatter
     */
	public final String formatTime(int timeMs) {
	    // Input is in milliseconds and is truncated to whole seconds; hours appear only when
	    // nonzero. For example, 95000 gives "01:35" and 3725000 gives "1:02:05".
	    StringBuilder formatBuilder = new StringBuilder();
	    // The default locale lets the digits follow the device's locale.
	    Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
	    int totalSeconds = timeMs / 1000;
	    int seconds = totalSeconds % 60;
	    int minutes = (totalSeconds / 60) % 60;
	    int hours = totalSeconds / 3600;

	    formatBuilder.setLength(0);
	    return hours > 0 
	            ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
	            : formatter.format("%02d:%02d", minutes, seconds).toString();
	}


}
