/*
 * Full-area view that fills its canvas with two vertical linear gradients: an alpha-controlled
 * layer drawn first and a color gradient drawn over it. setProgress sets that first layer's alpha
 * from a percentage measured against the view's width. Both paints are built lazily on the first
 * draw, because only then do getWidth and getHeight hold the laid-out size. The width captured at
 * that moment is the one setProgress divides by.
 */
package app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import na.app.studio.mp3player.R;

public class GradientView extends View {
	private int width = 0;
	/**
	 * Highest alpha setProgress produces, reached when percentage is 0.
	 */
	private int maxAlpha = 180;
	private int alpha = 0;
	Paint gradientPaint = null;
	Paint alphaPaint = new Paint();
	Context context;
	int colorStart = -1;
	/**
	 * Last non-zero percentage passed to setProgress, or -1 if none has arrived yet.
	 */
	int lastProgress = -1;

	public GradientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setWillNotDraw(false);
		this.context = context;
	}

	public GradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
		this.context = context;
	}

	public GradientView(Context context) {
		super(context);
		this.setWillNotDraw(false);
		this.context = context;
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

	private void initGradient() {
		gradientPaint = new Paint();
		// width stays 0 until this first draw runs, and the empty onSizeChanged does not rebuild
		// the paints later.
		this.width = this.getWidth();

		gradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
				(context.getResources()
						.getColor(R.color.transfer)),
				(context.getResources().getColor(R.color.bar_green)),
				Shader.TileMode.MIRROR));

		// Keeps any alpha set by setProgress before the first draw.
		alphaPaint.setAlpha(alpha);
		alphaPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
				(context.getResources()
						.getColor(R.color.black_opacity_gradient)),
				(context.getResources().getColor(R.color.bar_green)),
				Shader.TileMode.MIRROR));

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (gradientPaint == null) {
			initGradient();
		}
		canvas.drawPaint(alphaPaint);
		canvas.drawPaint(gradientPaint);
	}

	public void setProgress(float progress, int percentage) {
		// A zero percentage is applied only after a small non-zero one. For example, 5 followed by
		// 0 gives alpha 180, while a 0 that comes after 50, or before any value, is ignored.
		if (percentage != 0 || (lastProgress != -1 && lastProgress <= 10)) {
			if (percentage != 0) {
				lastProgress = percentage;
			}

			if (percentage == width) {
				alpha = 0;
			} else {
				// With width 1080 and percentage 540 this gives 540 * 180 / 1080 = 90. With
				// percentage 0 it gives 180.
				alpha = (int) ((float) (width - percentage) * maxAlpha / width);
			}
			alphaPaint.setAlpha(alpha);
			invalidate();
		}

	}
}
