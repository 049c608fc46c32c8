package na.app.studio.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@Test
	public void explore() throws Exception {
		com.na.dropbox.MainActivity dropbox = Robolectric.buildActivity(com.na.dropbox.MainActivity.class).setup().get();
		Harness.idle();
		StartApp.print(dropbox.getWindow().getDecorView(), "");
		ListView list = (ListView) dropbox.findViewById(R.id.listView_File);
		System.out.println("list count " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()));
	}
}
