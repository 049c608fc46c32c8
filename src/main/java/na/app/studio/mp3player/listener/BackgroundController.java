/*
 * Keeps the ln_bg layout of an activity showing the background drawable chosen in
 * ImagePagerFragment's preferences. The constructor looks up the layout and registers a local
 * broadcast receiver. Any code can call sendUpdateBroadcast to make every registered controller
 * run updateBackground. unregister must be called to end that registration. updateBackground looks
 * up the saved drawable name and falls back to music_bg1 when no name is saved or a step throws.
 */
package na.app.studio.mp3player.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import na.app.studio.mp3player.R;
import na.app.studio.mp3player.gallery.ImagePagerFragment;

public class BackgroundController {
    RelativeLayout background;
    Activity activity;
    Context context;

    public BackgroundController(Context c) {
        try {
            this.context = c;
            // The context must be an Activity that holds ln_bg. Otherwise the cast or lookup fails
            // and the catch below leaves the receiver unregistered.
            activity = (Activity) c;
            background = (RelativeLayout) activity.findViewById(R.id.ln_bg);

            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                    new IntentFilter("INTENT_FILTER_UPDATE_NEW_BACKGROUND"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBackground();
        }
    };

    /**
     * Delivered through LocalBroadcastManager, so it reaches only receivers registered in this
     * process.
     */
    public static void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent("INTENT_FILTER_UPDATE_NEW_BACKGROUND");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void updateBackground() {
        try {
            String backgroundName = context.getSharedPreferences(
                    ImagePagerFragment.BACKGROUND_PREFS, Context.MODE_PRIVATE).getString(ImagePagerFragment.KEY_BACKGROUND, "");
            // The empty default means no background has been saved yet.
            if (backgroundName.equals("")) {
                try {
                    String pkgName = context.getPackageName();
                    // getIdentifier returns 0 when no drawable has that name, and
                    // setBackgroundResource(0) removes the background instead of throwing.
                    int resId = context.getResources().getIdentifier("music_bg1",
                            "drawable", pkgName);
                    background.setBackgroundResource(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only reached if the default lookup throws. A plain white background is used
                    // then.
                    background.setBackgroundColor(context.getResources().getColor(
                            R.color.white));
                }
            } else {
                try {
                    String pkgName = context.getPackageName();
                    int resId = context.getResources().getIdentifier(backgroundName,
                            "drawable", pkgName);
                    background.setBackgroundResource(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // fall back to the default background
                    try {
                        String pkgName = context.getPackageName();
                        int resId = context.getResources().getIdentifier("music_bg1", "drawable",
                                pkgName);
                        background.setBackgroundResource(resId);
                    } catch (Exception e1) {
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures before any branch ran, such as reading the preferences. Errors in
            // this last attempt are swallowed.
            try {
                String pkgName = context.getPackageName();
                int resId = context.getResources().getIdentifier("music_bg1", "drawable",
                        pkgName);
                background.setBackgroundResource(resId);
            } catch (Exception e1) {
            }

        }
    }

    public void unregister() {
        try {
            // Pairs with the registration in the constructor. Failures are only printed, so
            // calling it more than once does no harm.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
