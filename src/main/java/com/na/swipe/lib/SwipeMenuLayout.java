/*
 * Wraps one row so that a horizontal drag slides its content and menu together. Both children are
 * moved by the same offset through swipe, which finger moves, animations and closeMenu all go
 * through, and which keeps the offset between 0 and the menu's width. The state flag holds the
 * target of the last open or close. Move handling starts from that flag, so a drag on an open row
 * continues from fully open rather than from zero.
 */
package com.na.swipe.lib;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row: the adapter's content view with its SwipeMenuView laid out just past the right edge.
 * Swiping left slides both, showing the menu; the list feeds the gesture in through onSwipe.
 */
public class SwipeMenuLayout extends FrameLayout {
	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;
	private static final long ANIMATION_MS = 350;

	private View contentView;
	private SwipeMenuView menuView;
	private int state = STATE_CLOSE;
	private int downX;
	// how far the content is slid left, from 0 to the menu width
	private int offset;
	private int position;
	private boolean swipeEnabled = true;
	private ValueAnimator animator;

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
		super(contentView.getContext());
		this.contentView = contentView;
		this.menuView = menuView;
		// The back reference lets the menu check isOpen before passing a click on and read the
		// row's position.
		menuView.setLayout(this);
		// the content keeps the height its own layout asked for
		int height = LayoutParams.WRAP_CONTENT;
		if (contentView.getLayoutParams() != null) {
			height = contentView.getLayoutParams().height;
		}
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
		addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The row is measured first because the menu takes its exact height from
		// getMeasuredHeight; its UNSPECIFIED width becomes the sum of its buttons, so two 180px
		// items measure to 360px.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// the menu is as tall as the row and as wide as its items
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = getMeasuredWidth();
		contentView.layout(0, 0, width, contentView.getMeasuredHeight());
		// The menu starts at x = width, just past the right edge: a 360px menu on a 1080px row
		// spans 1080 to 1440 until it is translated left.
		menuView.layout(width, 0, width + menuView.getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Takes one event of a swipe, in the list's coordinates. A release opens the menu when the
	 * finger went left by more than half the menu width, and closes it otherwise; only then it
	 * returns false.
	 */
	public boolean onSwipe(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// the finger takes over from a running slide
			if (animator != null) {
				animator.cancel();
			}
			downX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Leftward travel is positive. On an open 360px menu a move 100px to the right gives
			// -100 + 360 = 260, so the row closes gradually from fully open.
			int dis = (int) (downX - event.getX());
			if (state == STATE_OPEN) {
				dis += menuView.getWidth();
			}
			swipe(dis);
			break;
		case MotionEvent.ACTION_UP:
			int menuWidth = menuView.getWidth();
			// The release looks only at this gesture's travel, not at state: with a 360px menu,
			// 200px left is more than 180 and opens, while 150px left, a tap or any move right
			// closes. A zero-width menu always closes.
			if (menuWidth > 0 && downX - event.getX() > menuWidth / 2) {
				smoothOpenMenu();
			} else {
				smoothCloseMenu();
				return false;
			}
			break;
		}
		return true;
	}

	private void swipe(int dis) {
		// A drag of 400px on a 360px menu stops at 360, and a move to the right of the start stops
		// at 0, so the content never slides right.
		offset = Math.max(0, Math.min(dis, menuView.getWidth()));
		contentView.setTranslationX(-offset);
		menuView.setTranslationX(-offset);
	}

	private void animateTo(int target) {
		if (animator != null) {
			animator.cancel();
		}
		// The slide starts from the current offset, so a half-open row finishes from where it is;
		// it takes 350 ms whatever the distance.
		animator = ValueAnimator.ofInt(offset, target);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				swipe((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	public void smoothOpenMenu() {
		// state changes before the slide, so isOpen reports the target at once, even while the
		// menu is still moving in.
		state = STATE_OPEN;
		animateTo(menuView.getWidth());
	}

	public void smoothCloseMenu() {
		state = STATE_CLOSE;
		animateTo(0);
	}

	/**
	 * Closes at once, without animation.
	 */
	public void closeMenu() {
		// The running slide is stopped first, or its next frame would move the row away from 0
		// again.
		if (animator != null) {
			animator.cancel();
		}
		state = STATE_CLOSE;
		swipe(0);
	}

	public boolean isOpen() {
		return state == STATE_OPEN;
	}

	public boolean isSwipeEnabled() {
		return swipeEnabled;
	}

	void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	public View getContentView() {
		return contentView;
	}

	public int getPosition() {
		return position;
	}

	void setPosition(int position) {
		// Stored for SwipeMenuView.getPosition; nothing else in this class reads it.
		this.position = position;
	}
}
