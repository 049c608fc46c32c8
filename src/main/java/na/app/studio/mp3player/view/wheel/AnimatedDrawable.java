package na.app.studio.mp3player.view.wheel;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Drawable that draws its wrapped drawable transformed by an animation.
 */
public class AnimatedDrawable extends DrawableWrapper {
    private Animation animation;
    private Transformation transformation = new Transformation();

    public AnimatedDrawable(Drawable drawable, Animation animation) {
        super(drawable);
        this.animation = animation;
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * Samples the animation on the animation clock at every draw, so motion appears only while the
     * host keeps invalidating. save/restore keeps the matrix out of later drawing.
     */
    @Override
    public void draw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if(drawable != null) {
            // save the canvas
            int saveCount = canvas.save();
            // With no animation, the wrapped drawable is drawn untransformed.
            if(animation != null) {
                // get the current animation transformation
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                // update the canvas' matrix
                canvas.concat(transformation.getMatrix());
            }
            // draw the drawable
            drawable.draw(canvas);
            // restore the canvas
            canvas.restoreToCount(saveCount);
        }
    }
}
