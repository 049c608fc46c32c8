/*
 * Runs a sleep timer screen: the user enters minutes and, only while the bound playback service
 * reports music playing, Start launches a background thread that pauses playback once that many
 * minutes have passed. The service binding is opened in onStart and closed in onStop, and
 * playbackService stays null until onServiceConnected runs, so Start does nothing before then.
 * Timer state is kept in the "my_data" preferences under "minute" and "start", so onResume can
 * rebuild the button states when the screen is reopened. A saved minute value of 0 means no timer
 * is active.
 */
package na.app.studio.mp3player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;

public class SettingActivity extends Activity{
	/**
	 * Set by serviceConnection once binding completes, and reset to null on disconnect; every use
	 * checks for null first.
	 */
	private MediaPlaybackService playbackService = null;

	EditText minutesInput;
	Button startButton, cancelButton, giftButton, rateButton;	
	SharedPreferences prefs; 
	Thread timerThread;
	Handler handler;
	/**
	 * Written by the Start handler and read by the timer thread, which compares its second count
	 * against it.
	 */
	long totalSeconds = 0;
	// Shared by all instances, so Cancel on a reopened screen stops the timer an earlier one started.
	static boolean running = true;
	// Numbers the timer runs: a timer thread stops once Cancel or a later Start moves it on.
	static volatile int timerRun = 0;
	int minutes = 0;
	int savedMinutes = 0;	
	/**
	 * Holds the stored "start" flag. Start saves it as false because the Start button has just
	 * been disabled, so false together with saved minutes above 0 means a timer is active.
	 */
	boolean started;
	private PlaybackUtils.ServiceBinding serviceToken;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		setContentView(R.layout.setting_activity);
		startButton = (Button)findViewById(R.id.btnStart);
		cancelButton = (Button)findViewById(R.id.btnCancel);
		giftButton = (Button)findViewById(R.id.btnGift);
		rateButton = (Button)findViewById(R.id.btnRate_app);
		minutesInput = (EditText)findViewById(R.id.editMinutes);		
		
		//Get saved data
		prefs = getSharedPreferences("my_data", MODE_PRIVATE);	
		// These two values only set the initial state here; onResume reads them again and sets the
		// final button states every time the screen is shown.
		savedMinutes = prefs.getInt("minute", 0);
		started = prefs.getBoolean("start", false);
		if(savedMinutes == 0 ) {
			startButton.setEnabled(true);
			minutesInput.setEnabled(true);
			cancelButton.setEnabled(false);
		}

		PlaybackUtils.setupToolbar(this, R.id.settingbar);			
		
		cancelButton.setEnabled(false);
		
		//Click button START
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				try {					
					// isPlaying is a call on the service binder, so it can throw RemoteException,
					// which the outer catch handles.
					if(playbackService != null && playbackService.isPlaying()) {

						running = true;
						// Does nothing on empty input, a value below 1 or one too long for an int,
						// and the whole Start action is skipped unless music is currently playing.
						if(minutesInput.getText().toString() == null || minutesInput.getText().toString().equals("") || Integer.parseInt(minutesInput.getText().toString()) < 1 ){
							return; }
						startButton.setEnabled(false);						
						cancelButton.setEnabled(true);
						// The keyboard is hidden while the field is disabled, and the numeric
						// input type is then restored so the next entry still gets a number
						// keyboard.
						minutesInput.setInputType(InputType.TYPE_NULL);
						minutesInput.setEnabled(false);												
						InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    lManager.hideSoftInputFromWindow(minutesInput.getWindowToken(), 0);
					    minutesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					    
						// This is the same text that passed the check above, so it parses to at
						// least 1 here.
						minutes = Integer.parseInt(minutesInput.getText().toString());
						prefs = getSharedPreferences("my_data", MODE_PRIVATE);
						//Save
						Editor editor = prefs.edit();
						editor.putInt("minute", minutes);
						// The Start button was disabled a few lines up, so this stores false,
						// which onResume reads as a running timer.
						editor.putBoolean("start", startButton.isEnabled());
						editor.commit();
						
						// The 60L literal makes the product a long, so large minute values do not
						// overflow int arithmetic.
						totalSeconds = minutes * 60L;
						// Counts elapsed seconds in one-second sleeps and pauses playback when the
						// count reaches totalSeconds; for example 5 minutes gives 300 seconds. The
						// running flag and the run number are checked before each tick, so Cancel
						// stops the loop within about one second.
						final int run = ++timerRun;
						// The thread captures its own run number. A later Start sets running back
						// to true, but it also moves timerRun on, so an older thread still stops
						// at its next check.
						timerThread = new Thread(new Runnable() {
							public void run() {	
								for(int i=0;i<=totalSeconds ;)
								{									
									if(running == false || run != timerRun) break;
									i++;
									try {
										Thread.sleep(1 * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// A Cancel during the last tick ends this run too.
									if(i == totalSeconds && running && run == timerRun)
									{
										// This runs on the timer thread. Views cannot be changed
										// here, so the empty message asks the main-thread handler
										// to reset the screen.
										stopPlayback();											
										Message timerMsg = new Message();							
										handler.sendMessage(timerMsg);
										prefs = getSharedPreferences("my_data", MODE_PRIVATE);
										Editor editor = prefs.edit();
										// Clearing the saved minutes to 0 makes onResume show the
										// idle state if the screen is reopened.
										editor.putInt("minute", 0);
										editor.putBoolean("start", startButton.isEnabled());
										editor.commit();
									}								
								}
							}
						}); 
						timerThread.start();
					}					
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
				}
			}		
		});
		
		// The handler is created on the main thread in onCreate, so handleMessage runs there. The
		// message content is ignored; any message resets the inputs.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				minutesInput.setText(null);
				startButton.setEnabled(true);						
				cancelButton.setEnabled(false);												
				minutesInput.setEnabled(true);									
			}
		};

		
		//Click Button CANCEL
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Cancel acts only while running is true. Moving timerRun on stops the current
					// timer thread at its next one-second check, even before running is read
					// again.
					if(running == true) {
						running = false;
						timerRun++;
						startButton.setEnabled(true);						
						cancelButton.setEnabled(false);												
						minutesInput.setEnabled(true);									
						minutesInput.setText(null);
						InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    lManager.showSoftInput(minutesInput, InputMethodManager.SHOW_IMPLICIT);
						prefs = getSharedPreferences("my_data", MODE_PRIVATE);
						//Save
						Editor editor = prefs.edit();
						// Clearing minutes to 0 makes onResume show the idle state for this and
						// any reopened screen.
						editor.putInt("minute", 0);
						editor.putBoolean("start", startButton.isEnabled());
						editor.commit();
					}
			}
		});		
		
		//Click Button GIFT
		giftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		//Click Button RATE
		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		adView = PlaybackUtils.createAdView(this);
		Log.d("inside SettingActivity","OK");
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// The receiver is registered here and unregistered in onPause, so it is active only while
		// the screen is in the foreground.
		IntentFilter f = new IntentFilter();
        f.addAction("com.app.studio.mp3player.metachanged");
        f.addAction("com.app.studio.mp3player.queuechanged");        
        registerReceiver(metaReceiver, f);
        // Calling onReceive directly refreshes the status at once. This works with null arguments
        // because the receiver ignores its parameters.
        metaReceiver.onReceive(null, null); 
        
		PlaybackUtils.checkPlayback(this);
        prefs = getSharedPreferences("my_data", MODE_PRIVATE);	
		savedMinutes = prefs.getInt("minute", 0);
		started = prefs.getBoolean("start", false);
		// Saved minutes above 0 with "start" false mean a timer is running: Start and the input
		// are locked and Cancel is enabled. Any other combination with minutes above 0 shows the
		// saved value with Start enabled.
		if(savedMinutes > 0 ) {
			if(started == true ) {
				startButton.setEnabled(true);						
				cancelButton.setEnabled(false);												
				minutesInput.setEnabled(true);
			} else {
				startButton.setEnabled(false);						
				cancelButton.setEnabled(true);												
				minutesInput.setEnabled(false);
			}
			minutesInput.setText(savedMinutes + "");
		} else {
			minutesInput.setText(null);
			startButton.setEnabled(true);
			cancelButton.setEnabled(false);
			minutesInput.setEnabled(true);
		}
	}	
	@Override
	public void onPause() 
	{
		if (adView != null) {
			adView.pause();
		}		
		unregisterReceiver(metaReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}		
		super.onDestroy();
	}	

	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Called from the timer thread. It pauses only if the service is bound and still playing, and
	 * a failed remote call is ignored.
	 */
	private void stopPlayback()
	{
		try {
			if (playbackService != null &&  playbackService.isPlaying()) {
				playbackService.pause();
			} 
		} catch (RemoteException e) {}
	}
	
    private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	PlaybackUtils.refreshStatus(SettingActivity.this);
        }
    };	

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            // Stub.asInterface wraps the raw binder in the service's AIDL interface, so later
            // calls go through that proxy.
            playbackService = MediaPlaybackService.Stub.asInterface(obj);           
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            playbackService = null;
        }
    };
    
    @Override
	protected void onStart() {
		super.onStart();
		// The token returned here is the one handed back to unbindFromService in onStop.
		serviceToken = PlaybackUtils.bindToService(this, serviceConnection);
	}
	@Override
	protected void onStop() {
		super.onStop();
		PlaybackUtils.unbindFromService(serviceToken);
	}
}
