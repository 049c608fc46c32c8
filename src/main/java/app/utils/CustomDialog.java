/*
 * Shows one dialog layout with one of its sections made visible, chosen by the mode string passed
 * to the constructor. The sections are a confirm dialog with two buttons, a create-playlist form
 * with a generated unique name hint, a sleep timer slider from 0 to 120 minutes, or a plain
 * message. Title, message, button text and listeners are stored by setters and applied when
 * onCreate builds the section, so most must be set before the dialog is shown. The sleep timer
 * writes its end time into AudioStreamPreview or PlaybackUtils depending on the static usePreview
 * flag. It also runs background countdown threads, which share the static timerRunning flag and
 * timerRun counter and post minute updates to the UI through the static activity.
 */
package app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.na.dropbox.DataStore;

import java.util.List;

import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {

    private Context context;
    private boolean backDisabled;
    private Button positiveButton, negativeButton;
    private View.OnClickListener positiveListener, negativeListener;
    private String mode, title, positiveText, negativeText, message;
    /**
     * Static, so countdown threads always update the views of the most recently built timer
     * dialog.
     */
    static TextView timerText;
    static SeekBar timerSeekBar ;
    private TextView titleView, messageView;
    private boolean cancelable;
    private EditText playlistNameInput;
    /**
     * Set by the timer section; countdown threads use it to post view updates with runOnUiThread.
     */
    static Activity activity;
    /**
     * Chooses whether timer reads and writes go to AudioStreamPreview or to PlaybackUtils.
     * Countdown threads read it on every tick.
     */
    private static boolean usePreview =  false;
    private static ImageButton timerButton;
    static long timerEndTime = 0;
    /**
     * Shared stop request for countdown threads. Setting it false makes a running countdown leave
     * its loop after its current one-second sleep.
     */
    public static boolean timerRunning = false;
    /**
     * Numbers the countdown threads. One stops once a later countdown has started or its dialog
     * is dismissed, whatever the shared flag says.
     */
    static volatile int timerRun = 0;
    /**
     * The mode decides the section in onCreate; title, message and listeners must be set between
     * construction and show to be applied there.
     */
    public CustomDialog(Context context, String mode) {
        super(context);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        // Any mode other than the three named below gets the plain message section.
        if (mode == "SHOW_DIALOG_DELETING") {
            setupConfirm();
        } else if (mode == "SHOW_DIALOG_CREATE_PLAYLIST") {
            setupCreatePlaylist();
        }else if (mode == "SHOW_DIALOG_SETTIME") {
            setupTimeDialog();
        } else {
            setupMessage();
        }

    }
    /**
     * Static, so it affects every later timer dialog and any countdown already running.
     */
    public static void setUsePreview(boolean usePreview) {
        CustomDialog.usePreview = usePreview;
    }

    public static void setTimerButton(ImageButton timerButton) {
        CustomDialog.timerButton = timerButton;
    }
    private void setupTimeDialog() {
        // Clearing the flag stops a countdown left over from an earlier dialog on its next tick.
        timerRunning = false;
        activity = (Activity)context;
        findViewById(R.id.set_time).setVisibility(View.VISIBLE);
        timerText = (TextView) findViewById(R.id.txtItem2);
        timerSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        timerSeekBar.setMax(120);
        final Long currentTime = System.currentTimeMillis();
        int minutes;
        if (usePreview) {
            // Integer division truncates: 150,000 ms left gives 2 minutes. A cancelled timer (end
            // 0) gives a negative value, which shows as 0 and starts no countdown.
            minutes = (int) ((AudioStreamPreview.sleepTimerEnd - currentTime) / (60 * 1000));
        } else {
            minutes = (int) ((PlaybackUtils.sleepTimerEnd - currentTime) / (60 * 1000));
        }
        if (minutes <= 0) {
            timerText.setText(" " + 0 + " ");
        } else {
            timerText.setText(" " + minutes + " ");
            timerSeekBar.setProgress(minutes);
            // Taking a new number makes any older countdown thread see a mismatch and exit.
            final int run = ++timerRun;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Long currentTime = System.currentTimeMillis();
                    if (usePreview) {
                        timerEndTime = AudioStreamPreview.sleepTimerEnd;
                    } else {
                        timerEndTime = PlaybackUtils.sleepTimerEnd;
                    }
                    // Snapshot of the end time. If the sleep timer is changed or cancelled
                    // elsewhere, the check below ends this countdown.
                    final long endTime = timerEndTime;
                    int minutes;
                    timerRunning = true;
                    while (timerRunning && run == timerRun) {
                        try {
                            Thread.sleep(1000);
                            if (!timerRunning || run != timerRun) {
                                break;
                            }
                            if (endTime != (usePreview ? AudioStreamPreview.sleepTimerEnd : PlaybackUtils.sleepTimerEnd)) {
                                timerRunning = false;
                                continue;
                            }
                            currentTime = System.currentTimeMillis();
                            if (usePreview) {
                                minutes = (int) ((AudioStreamPreview.sleepTimerEnd - currentTime) / (60 * 1000));
                            } else {
                                minutes = (int) ((PlaybackUtils.sleepTimerEnd - currentTime) / (60 * 1000));
                            }
                            try {
                                // At zero the display and slider are reset, and the cleared flag
                                // makes the continue end the loop.
                                if (minutes <= 0) {
                                    timerRunning = false;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            timerText.setText(" " + 0 + " ");
                                            timerSeekBar.setProgress(0);
                                        }
                                    });
                                    continue;

                                }
                                final int minutes1 = minutes;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        timerText.setText(" " + minutes1 + " ");
                                        timerSeekBar.setProgress(minutes1);
                                    }
                                });
                            }   catch (Exception e)  {
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        // Only onStopTrackingTouch acts, so the timer is set once when the user releases the
        // thumb, not on every step of the drag.
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Zero cancels the sleep timer and restores the plain timer icon. No countdown is
                // started; a running one stops at its next tick because the end time changed.
                if (progress == 0) {
                    if (usePreview) {
                        timerEndTime =  AudioStreamPreview.sleepTimerEnd = 0L;
                        AudioStreamPreview.cancelSleepTimer();
                    } else {
                        timerEndTime =  PlaybackUtils.sleepTimerEnd = 0L;
                        PlaybackUtils.cancelSleepTimer();
                    }
                    timerText.setText(" " + progress + " ");
                    if (timerButton != null) {
                        timerButton.setImageResource(R.drawable.ic_timer);
                    }
                } else {
                    final Long currentTime = System.currentTimeMillis();
                    if (usePreview) {
                        // For example, progress 30 gives now + 1,800,000 ms. The largest value,
                        // 120 * 60 * 1000 = 7,200,000, fits in an int.
                        timerEndTime = AudioStreamPreview.sleepTimerEnd = currentTime + (progress * 60 * 1000);
                        AudioStreamPreview.startSleepTimer(progress);
                    } else {
                        timerEndTime = PlaybackUtils.sleepTimerEnd = currentTime + (progress * 60 * 1000);
                        PlaybackUtils.startSleepTimer(progress);
                    }
                    if (timerButton != null) {
                        timerButton.setImageResource(R.drawable.ic_timer_enable);
                    }
                    timerText.setText(" " + progress + " ");
                    final long endTime = timerEndTime;
                    final int run = ++timerRun;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // If an earlier countdown is running, the flag is cleared and this
                            // thread waits 3 s so the older thread, which sleeps 1 s per tick,
                            // sees the cleared flag before it is set again. The first display
                            // update therefore comes about 4 s after release.
                            if (timerRunning) {
                                timerRunning = false;
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            int minutes;
                            timerRunning = true;
                            while (timerRunning && run == timerRun) {
                                try {
                                    Thread.sleep(1000);
                                    final long endTimeTmp;
                                    if (!timerRunning || run != timerRun) {
                                        break;
                                    }
                                    if (usePreview) {
                                        endTimeTmp = AudioStreamPreview.sleepTimerEnd;
                                    } else {
                                        endTimeTmp = PlaybackUtils.sleepTimerEnd;
                                    }
                                    if (endTime != endTimeTmp) {
                                        // the timer was changed, stop this countdown
                                        timerRunning = false;
                                        continue;
                                    }
                                    Long currentTime = System.currentTimeMillis();
                                    if (usePreview) {
                                        minutes = (int) ((AudioStreamPreview.sleepTimerEnd - currentTime) / (60 * 1000));
                                    } else {
                                        minutes = (int) ((PlaybackUtils.sleepTimerEnd - currentTime) / (60 * 1000));
                                    }

                                    try {
                                        if (minutes <= 0) {
                                            timerRunning = false;

                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    timerText.setText(" " + 0 + " ");
                                                    timerSeekBar.setProgress(0);
                                                }
                                            });
                                            continue;
                                        }
                                        final int minutes1 = minutes;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                timerText.setText(" " + minutes1 + " ");
                                                timerSeekBar.setProgress(minutes1);
                                            }
                                        });
                                    }   catch (Exception e)  {
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
    }
    /**
     * Works before or after showing: the value is stored for setup and applied at once if the
     * title view exists, which is only in the message and confirm sections.
     */
    public void setDialogTitle(String title) {
        this.title = title;
        if (titleView!=null) {
            titleView.setText(title);
        }
    }

    public void setDialogMessage(String message) {
        this.message = message;
        if (messageView!=null) {
            messageView.setText(message);
        }
    }

    /**
     * The button text is applied only by the confirm section, and only if set before the dialog is
     * shown.
     */
    public void setPositiveAction(String title, boolean cancelable, View.OnClickListener listener) {
        this.positiveText = title;
        this.positiveListener = listener;
        this.cancelable = cancelable;
    }

    private void setupMessage() {
        this.backDisabled = false;
        findViewById(R.id.laylout_dialog_message).setVisibility(View.VISIBLE);
        // With no positive listener, the button falls back to onClick, which only dismisses.
        positiveButton = (Button) findViewById(R.id.btn_ok_message);
        titleView = (TextView) findViewById(R.id.tv_title_message);
        messageView = (TextView) findViewById(R.id.tv_message);
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        }
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }
        if (positiveListener != null) {
            positiveButton.setOnClickListener(positiveListener);
        } else {
            positiveButton.setOnClickListener(this);
        }
    }

    private void setupConfirm() {
        this.backDisabled = false;
        findViewById(R.id.laylout_dialog_message).setVisibility(View.VISIBLE);
        positiveButton = (Button) findViewById(R.id.btn_ok_message);
        negativeButton = (Button) findViewById(R.id.btn_no_message);
        // Both buttons dismiss the dialog unless listeners were supplied.
        negativeButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.tv_title_message);
        messageView = (TextView) findViewById(R.id.tv_message);
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        }
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }
        if (positiveListener != null) {
            positiveButton.setOnClickListener(positiveListener);
        } else {
            positiveButton.setOnClickListener(this);
        }
        if (negativeListener != null) {
            negativeButton.setOnClickListener(negativeListener);
        } else {
            negativeButton.setOnClickListener(this);
        }
        if (negativeText != null) {
            negativeButton.setText(negativeText);
        }
        if (positiveText != null) {
            positiveButton.setText(positiveText);
        }
    }

    /**
     * Null until the create-playlist section has been built. The callers' listeners read the typed
     * name through it.
     */
    public EditText getPlaylistNameInput() {
        return playlistNameInput;
    }

    /**
     * A listener given here replaces the default dismiss, so that button closes the dialog only if
     * the listener itself does so.
     */
    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this.positiveListener);
        }
    }

    private void setupCreatePlaylist() {
        this.backDisabled = false;
        findViewById(R.id.laylout_dialog_create).setVisibility(View.VISIBLE);
        positiveButton = (Button) findViewById(R.id.btn_save);
        negativeButton = (Button) findViewById(R.id.btn_cancel);

        playlistNameInput = (EditText) findViewById(R.id.edit_create_playlist);
        String baseName = generatePlaylistName();
        // The generated name is only a hint, so the field's text stays empty unless the user
        // types.
        playlistNameInput.setHint(baseName);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (positiveListener != null) {
            positiveButton.setOnClickListener(positiveListener);
        } else {
            positiveButton.setOnClickListener(this);
        }
        if (negativeListener != null) {
            negativeButton.setOnClickListener(negativeListener);
        } else {
            negativeButton.setOnClickListener(this);
        }
    }

    /**
     * Starts from the template numbered 1. Each name that matches, ignoring case, moves the number
     * up by one, and the list is scanned again until a full pass finds no match. Example: if names
     * with numbers 1 and then 2 are in the list, one pass moves the candidate to 2 and then to 3,
     * and the next pass finds nothing, so the result uses 3. A null list returns the number 1
     * name.
     */
    private String generatePlaylistName() {
        String template =  context.getString(R.string.new_playlist_name_template);
        String baseName = String.format(template, 1);
        List<String> allPlaylistNames = DataStore.getInstance(context).getDatabase().getPlaylistNames(false);
        if (allPlaylistNames != null) {
            boolean noCrashName = false;
            int i = 1;
            while(noCrashName == false) {
                noCrashName = true;
                for (String playlistName : allPlaylistNames) {
                    if (playlistName.compareToIgnoreCase(baseName) == 0) {
                        noCrashName = false;
                        baseName = String.format(template, (i + 1));
                        i++;
                    }
                }
            }
        }
        return baseName;
    }

    /**
     * Default action for any button left without its own listener.
     */
    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog unless backDisabled is true.
        if (backDisabled == false)
            super.onBackPressed();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The countdown only shows on this dialog; reopening it starts a new one.
        if (mode == "SHOW_DIALOG_SETTIME") {
            timerRun++;
        }

    }
}
