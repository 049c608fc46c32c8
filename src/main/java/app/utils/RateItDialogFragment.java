package app.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import na.app.studio.mp3player.R;

/**
 * Prompts for a rating after enough launches and time. Title, message and context are static, so
 * the dialog uses values from the latest showIfNeeded call, or from its own activity when the
 * system restores it without one.
 */
public class RateItDialogFragment extends DialogFragment {
	private static String rateTitle;

	private static String rateMessage;

	private static String appName;

	private static Context context;

	/**
	 * Each call counts one launch, so it should run once per app start.
	 */
	public static void showIfNeeded(Context context, FragmentManager fm) {
		RateItDialogFragment.context = context;
		appName = RateItDialogFragment.context.getResources().getString(
				R.string.app_name);
		rateTitle = RateItDialogFragment.context.getResources().getString(
				R.string.rate_title);
		rateTitle = String.format(rateTitle, appName);
		rateMessage = RateItDialogFragment.context.getResources().getString(
				R.string.rate_message);
		rateMessage = String.format(rateMessage, appName);

		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		long now = System.currentTimeMillis();

		// init variables

		long lastPromptTime = prefs.getLong("LAST_PROMPT", 0);
		// On the first run the prompt clock starts now, so the wait is measured from the first
		// launch.
		if (lastPromptTime == 0) {
			editor.putLong("LAST_PROMPT", now);
			lastPromptTime = now;
		}

		boolean show = false;

		// Once DISABLED is set by rating or choosing never, launches stop being counted and the
		// dialog never shows again.
		if (!prefs.getBoolean("DISABLED", false)) {
			int launches = prefs.getInt("LAUNCHES", 0);
			launches++;
			// prompt after more than 10 launches and at least 3 days
			if (launches > 10
					&& now > lastPromptTime + 259200000L) {
				show = true;
			}

			editor.putInt("LAUNCHES", launches);
		}

		if (show) {
			// Showing resets both the count and the clock, so remind later waits for another 11
			// launches and three days.
			editor.putInt("LAUNCHES", 0)
					.putLong("LAST_PROMPT", System.currentTimeMillis())
					.commit();
			new RateItDialogFragment().show(fm, null);
		} else {
			editor.commit();
		}

	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("APP_RATER", Context.MODE_PRIVATE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog alert;

		// A dialog the system restores after the process died has had no showIfNeeded call.
		if (context == null) {
			context = getActivity();
			appName = getString(R.string.app_name);
			rateTitle = getString(R.string.rate_title, appName);
			rateMessage = getString(R.string.rate_message, appName);
		}

		alert = new AlertDialog.Builder(getActivity()).setTitle(rateTitle)
				.setMessage(rateMessage)
				.setPositiveButton(R.string.rate_positive,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Opening the store disables future prompts even if no store app
								// could be opened.
								openStore();
								getPrefs(RateItDialogFragment.this
										.getActivity()).edit()
										.putBoolean("DISABLED", true)
										.commit();
								dismiss();
							}
						}).setNeutralButton(R.string.rate_remind_later,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dismiss();
							}
						}).setNegativeButton(R.string.rate_never,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getPrefs(RateItDialogFragment.this.getActivity())
										.edit()
										.putBoolean("DISABLED", true)
										.commit();
								dismiss();
							}
						}).create();
		return alert;
	}

	/**
	 * Tries the market: scheme first and falls back to the web store URL. If neither resolves, a
	 * toast is shown.
	 */
	public void openStore() {
		try {
			startActivity(buildMarketIntent("market://details"));
		} catch (ActivityNotFoundException e) {
			try {
				startActivity(buildMarketIntent("http://play.google.com/store/apps/details"));
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(context,
						"You don't have any app that can open this link",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private Intent buildMarketIntent(String uri) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(String.format("%s?id=%s", uri, context.getPackageName())));
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// By using FLAG_ACTIVITY_NEW_DOCUMENT on API >= 21, the activity
			// will be removed from the recent apps stack.
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			// On older API versions the deprecated flag with the same value
			// is used.
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}

		intent.addFlags(flags);
		return intent;
	}

}
