/*
 * Drawable that forwards drawing, bounds, intrinsic size, opacity and paint settings to a wrapped
 * drawable. A null wrapped drawable is treated as empty: it draws nothing, reports -1 for its
 * intrinsic width and height, and reports TRANSPARENT opacity. Subclasses such as AnimatedDrawable
 * override draw and reach the inner drawable through getDrawable.
 */
package na.app.studio.mp3player.view.wheel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * class DrawableWrapper
 */
public class DrawableWrapper extends Drawable {
    private Drawable drawable;
    /**
     * Set once the inner drawable has been mutated, so repeated mutate calls do not mutate it
     * again.
     */
    private boolean mutated;

    public DrawableWrapper(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if(drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Makes the inner drawable draw in the same rectangle as the wrapper whenever the
        // wrapper's bounds change.
        if(drawable != null) drawable.setBounds(bounds);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        if(drawable != null) drawable.setFilterBitmap(filter);
    }

    @Override
    public void setDither(boolean dither) {
        if(drawable != null) drawable.setDither(dither);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Filter and alpha are passed to the inner drawable, not kept on the wrapper.
        if(drawable != null) drawable.setColorFilter(colorFilter);
    }

    @Override
    public void setAlpha(int alpha) {
        if(drawable != null) drawable.setAlpha(alpha);
    }

    @Override
    public Drawable mutate() {
        // The inner drawable is mutated only when the base mutate returns this wrapper, and then
        // only once.
        if(drawable != null && !mutated && super.mutate() == this) {
            drawable.mutate();
            mutated = true;
        }
        return this;
    }
}
