package na.app.studio.mp3player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.na.android.slidingtabs.MainMusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: its launcher under Robolectric on the sample songs, then prints what the screen
 * shows. Run it with README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Harness.setUp();
		Activity activity = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		Harness.idle();
		System.out.println("=== " + activity.getTitle() + " ===");
		print(activity.getWindow().getDecorView(), "");
	}

	/** Prints each shown text, one a line, indented by its depth. */
	public static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
			}
		}
	}
}
