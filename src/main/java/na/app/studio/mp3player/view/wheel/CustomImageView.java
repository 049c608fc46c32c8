package na.app.studio.mp3player.view.wheel;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales the drawable uniformly so its width matches the view width, anchored at the top-left
 * corner.
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context) {
        super(context);
    }


    /**
     * super.setFrame runs last, so getWidth() still returns the width before this layout and the
     * scale is taken from the new frame. Example: frame width 1080 and intrinsic width 540 give
     * scale 2. A drawable is required here.
     */
    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {

        // Keep a reference to the current image matrix that this
        // view is using to render the image.
        Matrix currentMatrix = getImageMatrix();

        // Compute the required horizontal scale to make the image fit the
        // width of the view
        float scale = (float) (frameRight - frameLeft) / (float) getDrawable()
                .getIntrinsicWidth();

        // Apply the scale to the image matrix.
        currentMatrix.setScale(scale, scale, 0, 0);

        // Set the view to use this matrix to render the image instead
        // of the regular scaling of the ImageView.
        setImageMatrix(currentMatrix);

        return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
    }
}
