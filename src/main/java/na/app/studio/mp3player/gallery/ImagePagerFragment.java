/*
 * Shows one gallery page and saves the user's pick. newInstance stores the drawable id in the
 * fragment arguments, and onCreateView reads it back to fill the image and to bind the choose
 * button. A click writes the drawable's entry name to private shared preferences, sends the update
 * broadcast and finishes the host activity. Because the id lives in the arguments bundle rather
 * than a field, it survives the system recreating the fragment.
 */
package na.app.studio.mp3player.gallery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import na.app.studio.mp3player.R;
import na.app.studio.mp3player.listener.BackgroundController;

/**
 * One page of GalleryBackground: shows one background drawable. Choosing it saves the drawable's
 * name under BACKGROUND_PREFS / KEY_BACKGROUND, where BackgroundController reads it, tells the
 * player through BackgroundController.sendUpdateBroadcast and closes the gallery.
 */
public class ImagePagerFragment extends Fragment {
	public static final String BACKGROUND_PREFS = "background_prefs";
	public static final String KEY_BACKGROUND = "key_background";

	private static final String ARG_BACKGROUND = "background_res_id";

	/**
	 * The framework recreates fragments through the no-argument constructor and restores only the
	 * arguments bundle, so the id is passed this way and not through a constructor parameter.
	 */
	public static ImagePagerFragment newInstance(int backgroundResId) {
		ImagePagerFragment fragment = new ImagePagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_BACKGROUND, backgroundResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_pager, container, false);
		// getInt returns 0 when the key is absent, which can only happen if the fragment was built
		// without newInstance. The variable is final so the click listener below can capture it.
		final int backgroundResId = getArguments().getInt(ARG_BACKGROUND);

		ImageView image = (ImageView) rootView.findViewById(R.id.img_background);
		image.setImageResource(backgroundResId);

		Button chooseButton = (Button) rootView.findViewById(R.id.btn_choose_background);
		chooseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseBackground(backgroundResId);
			}
		});
		return rootView;
	}

	/**
	 * BackgroundController resolves the saved name as a drawable of this package, so the entry
	 * name (for example "music_bg2") is what is stored.
	 */
	private void chooseBackground(int backgroundResId) {
		Activity activity = getActivity();
		// getResourceEntryName throws Resources.NotFoundException for an id that is not a
		// resource.
		String backgroundName = activity.getResources().getResourceEntryName(backgroundResId);
		// commit returns only after the value has been written, so the new name is in place before
		// the broadcast below goes out.
		activity.getSharedPreferences(BACKGROUND_PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_BACKGROUND, backgroundName).commit();

		BackgroundController.sendUpdateBroadcast(activity);
		// Finishing after the save and the broadcast returns the user to the screen that opened
		// the gallery.
		activity.finish();
	}
}
