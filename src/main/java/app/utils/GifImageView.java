/*
 * Image view that plays a GIF from the app's assets by drawing a decoded Movie frame on each draw.
 * The two-argument constructor, which is the one used when the view is inflated from XML, is the
 * only one that loads the asset; the other constructors leave movie null, so only the ImageView
 * content is drawn. setPlaying switches between looping the animation, which onDraw keeps alive by
 * invalidating itself each frame, and showing only its first frame.
 */
package app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {
    Movie movie;

    /**
     * Uptime of the first draw; 0 means no draw has happened yet. The animation phase counts from
     * this point, not from the setPlaying(true) call.
     */
    private long startTime;
    private boolean playing = false;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

		/* Set the focus to View */
        this.setFocusable(true);

        try {
            InputStream is = context.getResources().getAssets()
                    .open("music_.gif");
            movie = Movie.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();

        if (startTime == 0L) {
            startTime = now;
        }

        if (movie != null) {
            int dur = movie.duration();

            // A GIF that reports no duration is treated as lasting 3000 ms, which also keeps the
            // modulo below from dividing by zero.
            if (dur == 0) {
                dur = 3000;
            }

            // The position inside the current loop, for example 4500 ms after the first draw with
            // a 3000 ms GIF gives frame time 1500.
            int relTime = (int) ((now - startTime) % dur);

            if (playing) {
                movie.setTime(relTime);
                movie.draw(canvas, 0, 0);
                // Requests another draw right away, so frames keep coming only while playing is
                // true.
                this.invalidate();
            } else {
                movie.setTime(0);
                movie.draw(canvas, 0, 0);
            }
        }

    }

    public void setPlaying(boolean isPlaying) {
        this.playing = isPlaying;
        this.invalidate();
    }
}
