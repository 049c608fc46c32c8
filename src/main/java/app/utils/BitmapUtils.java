/*
 * Scales a bitmap to the 96-pixel square used for list icons, and only when its size differs.
 */
package app.utils;

import android.graphics.Bitmap;

public class BitmapUtils {
	/** Side of a list row icon in pixels. */
	private static final int ICON_SIZE = 96;

	/**
	 * Scales album art to the list icon size, keeping the source when it is already that size.
	 */
	public static Bitmap createIconBitmap(Bitmap source) {
		if (source.getWidth() == ICON_SIZE && source.getHeight() == ICON_SIZE) {
			return source;
		}
		// Both sides become 96, so the aspect ratio is not kept: a 200x100 source becomes 96x96.
		return Bitmap.createScaledBitmap(source, ICON_SIZE, ICON_SIZE, true);
	}
}
