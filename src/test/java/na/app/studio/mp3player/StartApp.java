/*
 * Runs the launcher under Robolectric on the `Harness` sample data and prints a text picture of
 * what it shows: the title, the button bar, then each tab's page. `print` walks a view tree,
 * skipping hidden views and empty texts; it flattens each row of a list through `collect` into one
 * line. The tab loop takes fragment i as the page of tab i, so it relies on the fragment manager
 * listing pages in tab order.
 */
package na.app.studio.mp3player;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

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
		MainMusicActivity activity = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		Harness.idle();
		System.out.println("=== " + activity.getTitle() + " ===");
		int[] bar = { R.id.btn_open_dropbox, R.id.btn_now_playing, R.id.btn_settings };
		int[] tabs = { R.id.tab_songs, R.id.tab_albums, R.id.tab_artists, R.id.tab_playlists };
		StringBuilder buttons = new StringBuilder();
		for (int id : bar) {
			// The buttons are read as `TextView`s, so their labels print in brackets on one line.
			buttons.append("[").append(((TextView) activity.findViewById(id)).getText()).append("] ");
		}
		System.out.println(buttons);
		List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
		for (int i = 0; i < tabs.length; i++) {
			System.out.println("--- " + ((TextView) activity.findViewById(tabs[i])).getText() + " tab ---");
			print(pages.get(i).getView(), "");
		}
	}

	/** Prints each shown text; a list's row goes on one line, its texts joined by " | ". */
	public static void print(View view, String indent) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown()) {
			return;
		}
		// Only the rows the list has laid out are printed, since a list keeps views just for
		// those.
		if (view instanceof AdapterView || view instanceof RecyclerView) {
			ViewGroup list = (ViewGroup) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(list.getChildAt(i), row);
				System.out.println(indent + "- " + row);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void collect(View view, StringBuilder row) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// The separator goes only between texts, so a row with one text has none.
			row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
