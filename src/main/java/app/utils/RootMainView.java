/*
 * RelativeLayout that paints a bitmap behind its children and cross-fades to a new bitmap when
 * setSource receives a different id. setSource stores a mutable ARGB_8888 copy of each source. The
 * first copy becomes the current bitmap; each later copy becomes the next bitmap and starts a
 * fade. onDraw and redrawTask drive the fade together: a draw with pendingRedraw set blends both
 * bitmaps, lowers fadeAlpha by 15 and posts redrawTask, which 30 ms later sets pendingRedraw and
 * invalidates again. When fadeAlpha reaches 0, the old bitmap is recycled and the next one takes
 * its place.
 */
package app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RootMainView extends RelativeLayout {
    private Canvas currentCanvas;
    Bitmap currentBitmap;
    private Paint paint = new Paint();
    /**
     * Paint alpha of the current bitmap during a fade. The next bitmap is drawn with 255 minus
     * this value.
     */
    private int fadeAlpha = 0;
    private Canvas nextCanvas;
    Bitmap nextBitmap;
    /**
     * Only set when the next fade step is due, so unrelated redraws do not speed the fade up.
     */
    boolean dirty = false;
    private boolean pendingRedraw = false;
    private boolean fading = false;
    private Handler handler = new Handler();
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            pendingRedraw = true;
            invalidate();
        }
    };
    /**
     * -1 means no source has been set yet, so a call with id -1 is ignored at that point.
     */
    private long sourceId = -1;
    Context context;

    public RootMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        this.context = context;
    }

    public RootMainView(Context context) {
        super(context);
        this.setWillNotDraw(false);
        this.context = context;
    }

    public RootMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
        this.context = context;
    }

    public void setSomeProperty(String value) {
        this.setDrawingCacheEnabled(false);
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starting from 255, seventeen steps of 15 bring fadeAlpha to exactly 0, which takes
        // roughly 17 * 30 ms, about half a second. Both bitmaps are drawn unscaled at the view's
        // top-left.
        if (fadeAlpha > 0 && pendingRedraw) {
            pendingRedraw = false;
            paint.setAlpha(fadeAlpha);
            canvas.drawBitmap(currentBitmap, 0, 0, paint);
            paint.setAlpha(255 - fadeAlpha);
            canvas.drawBitmap(nextBitmap, 0, 0, paint);
            fadeAlpha -= 15;
            // Schedule the next fade step.
            handler.postDelayed(redrawTask, 30);
        } else if (fadeAlpha > 0 && fading) {
            // Reached on a redraw that redrawTask did not request: it repeats the current blend
            // without advancing the fade.
            paint.setAlpha(fadeAlpha);
            canvas.drawBitmap(currentBitmap, 0, 0, paint);

            paint.setAlpha(255 - fadeAlpha);
            canvas.drawBitmap(nextBitmap, 0, 0, paint);
        } else if (fadeAlpha <= 0 && fading) {
            // Runs on the draw after the last step. It recycles the old bitmap before replacing
            // it, and nextBitmap still points to the bitmap that is now current.
            fadeAlpha = 0;
            fading = false;
            currentBitmap.recycle();
            currentBitmap = null;
            currentBitmap = nextBitmap;
            canvas.drawBitmap(currentBitmap, 0, 0, null);
        } else {
            // Before the first setSource call there is nothing to draw.
            if (currentBitmap != null) {
                canvas.drawBitmap(currentBitmap, 0, 0, null);
            }
        }
    }

    public long getCurrentSourceID() {
        return sourceId;
    }

    public void setSource(Bitmap src, long id) {
        // Repeating the current id makes no copy and starts no fade.
        if (sourceId != id) {
            sourceId = id;

            if (currentBitmap == null) {
                currentCanvas = new Canvas();
                currentBitmap = src;
                currentBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);

                currentCanvas.setBitmap(currentBitmap);
            } else {
                nextCanvas = new Canvas();

                nextBitmap = src;
                nextBitmap = nextBitmap.copy(Bitmap.Config.ARGB_8888, true);
                nextCanvas.setBitmap(nextBitmap);

                fading = true;
                pendingRedraw = true;
                // At 255 the current bitmap is fully opaque and the next one invisible, so the
                // fade begins from the old image.
                fadeAlpha = 255;
            }

            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }
}
