/*
 * Keeps a count of app opens in a private SharedPreferences file. incrementOpenCount reads the
 * stored value through getOpenCount, adds one and saves it with a synchronous commit. An unset
 * count reads as 0, so the first increment stores 1.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppOpenCounter {
	private static AppOpenCounter instance = new AppOpenCounter();

	public static synchronized AppOpenCounter getInstance() {
		return instance;
	}

	public static void incrementOpenCount(Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(
				"OPENING_APP_COUNT", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("numOfOpenning",
				getOpenCount(activity) + 1);
		editor.commit();
	}

	public static int getOpenCount(Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(
				"OPENING_APP_COUNT", Context.MODE_PRIVATE);
		return pref.getInt("numOfOpenning", 0);
	}
}
