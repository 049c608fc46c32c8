/*
 * Shows a swipeable gallery of the drawables in BACKGROUNDS, one page per entry. onCreate inflates
 * the layout and gives the pager an adapter whose page count and page contents both come from that
 * array. A page's position is therefore its index in the array, so adding, removing or reordering
 * an entry there is enough to change the gallery.
 */
package na.app.studio.mp3player.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import na.app.studio.mp3player.R;

/**
 * Lets the user choose the stream player's background: one ImagePagerFragment page per
 * background drawable.
 */
public class GalleryBackground extends FragmentActivity {
	/**
	 * music_bg1 is the one BackgroundController falls back to when nothing has been chosen.
	 */
	private static final int[] BACKGROUNDS = {
			R.drawable.music_bg1,
			R.drawable.music_bg2,
			R.drawable.music_bg3,
			R.drawable.music_bg4,
			R.drawable.music_bg5,
			R.drawable.music_bg6,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_background);

		ViewPager pager = (ViewPager) findViewById(R.id.pager_background);
		// The support fragment manager is needed because ImagePagerFragment is a support-library
		// Fragment; FragmentPagerAdapter keeps the pages it creates in this manager.
		pager.setAdapter(new BackgroundPagerAdapter(getSupportFragmentManager()));
	}

	private class BackgroundPagerAdapter extends FragmentPagerAdapter {

		BackgroundPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return BACKGROUNDS.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The pager asks only for positions 0 to getCount()-1, so the index stays inside the
			// array; each page receives nothing but the resource id.
			return ImagePagerFragment.newInstance(BACKGROUNDS[position]);
		}
	}
}
