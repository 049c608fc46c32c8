/*
 * Robolectric tests for the wheel screen that draw it with native graphics and read the pixels
 * back. The first test starts the activity by class name and checks that a non-white disc moves
 * down and to the right as the main looper's clock advances. The second checks that
 * AnimatedDrawable passes its bounds to the wrapped drawable, and that CustomImageView scales a
 * 540x60 image to fill a 1080x120 view.
 */
package na.app.studio.mp3player.view.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that what the screen draws can be read back pixel by pixel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimateDrawablesTest {

	/** Draws the screen and returns the top-left corner of what is not white. */
	private static int[] discCorner(View screen) {
		// ARGB_8888 keeps full colour, so getPixel can be compared exactly with Color.WHITE.
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(frame));
		// The bottom-right pixel must stay white, which checks the background and that the disc
		// never reaches that corner.
		assertEquals(Color.WHITE, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
		// Both values start at MAX_VALUE so the first non-white pixel sets them. Each minimum is
		// taken separately, so the result is the top-left of the bounding box, not always a drawn
		// pixel.
		int[] corner = { Integer.MAX_VALUE, Integer.MAX_VALUE };
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) != Color.WHITE) {
					corner[0] = Math.min(corner[0], x);
					corner[1] = Math.min(corner[1], y);
				}
			}
		}
		// If no pixel differed from white, x is still MAX_VALUE.
		assertTrue("no disc drawn", corner[0] != Integer.MAX_VALUE);
		return corner;
	}

	@Test
	public void startedByNameShowsTheDiscMovingOnWhite() throws Exception {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
				"na.app.studio.mp3player.view.wheel.AnimateDrawables");
		ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// The class comes from the manifest entry that resolved, not from a direct reference.
		Class<? extends Activity> screenClass = Class.forName(declared.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start and resume, so the view is laid out and has a size before it
		// is drawn.
		Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
		View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

		int[] first = discCorner(screen);
		// Moves the paused main looper forward 500 ms and runs the animation frames that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int[] second = discCorner(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int[] third = discCorner(screen);
		// Down and to the right, twice as far down as across.
		assertTrue(first[0] < second[0] && second[0] < third[0]);
		assertTrue(first[1] < second[1] && second[1] < third[1]);
		// For example, a corner at (150, 300) gives 2.0 and passes, while (150, 320) gives about
		// 2.13 and fails.
		assertEquals(2.0, (double) third[1] / third[0], 0.1);
	}

	@Test
	public void wrapperBoundsReachTheDiscAndTheWideImageFillsItsFirstFrame() {
		GradientDrawable disc = new GradientDrawable();
		disc.setSize(540, 60);
		new AnimatedDrawable(disc, null).setBounds(10, 20, 110, 220);
		assertEquals(new Rect(10, 20, 110, 220), disc.getBounds());

		CustomImageView image = new CustomImageView(RuntimeEnvironment.getApplication());
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setImageDrawable(disc);
		// With MATRIX, a plain ImageView leaves the image unscaled, so any scaling here comes from
		// CustomImageView: 1080 / 540 = 2 and 120 / 60 = 2.
		image.layout(0, 0, 1080, 120);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(2f, values[Matrix.MSCALE_X], 0f);
		assertEquals(2f, values[Matrix.MSCALE_Y], 0f);
	}
}
