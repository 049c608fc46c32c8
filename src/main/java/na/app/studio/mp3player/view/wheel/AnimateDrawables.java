/*
 * Activity whose whole content is a view that draws the default disc drawable on white, moved by
 * an endlessly repeating TranslateAnimation. The animation's movement is applied through
 * AnimatedDrawable. The view calls invalidate at the end of each onDraw, so it redraws
 * continuously and the disc follows the animation's current transformation.
 */
package na.app.studio.mp3player.view.wheel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import na.app.studio.mp3player.R;

public class AnimateDrawables extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new AnimationView(this));
    }

    private static class AnimationView extends View {
        private AnimatedDrawable animatedDrawable;
        public AnimationView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // load the disc drawable
            Drawable disc = context.getResources().getDrawable(R.drawable.default_disc);
            // Bounds at the drawable's natural size. Without them the drawable would draw into an
            // empty rectangle.
            disc.setBounds(0, 0, disc.getIntrinsicWidth(), disc.getIntrinsicHeight());
            // Moves from 0 to 100 px on x and from 0 to 200 px on y in 2000 ms, repeating without
            // end.
            Animation animation = new TranslateAnimation(0, 100, 0, 200);
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            // An animation has to be initialized before getTransformation is used. Since these
            // deltas are absolute pixels, the sizes passed here do not change the path.
            animation.initialize(10, 10, 10, 10);
            animatedDrawable = new AnimatedDrawable(disc, animation);
            // Sets the start time to now, so the first draw begins the movement from its start.
            animation.startNow();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            animatedDrawable.draw(canvas);
            invalidate();
        }
    }
}
