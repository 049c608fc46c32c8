/*
 * Extends ListView with drag-to-reorder, two ways to remove a row, and per-row swipe menus. A
 * touch down to the left of x = 64 in onInterceptTouchEvent snapshots the row into a floating
 * window image. onTouchEvent then moves that image, finds the insert slot with getInsertPosition,
 * resizes rows in updateDragLayout to open a gap, and auto-scrolls near the edges; on release it
 * reports a drop or a removal and resets the rows with restoreItems. deleteMode, read from the
 * "Music" preferences or set to 2 by setTrashcan, picks removal by fling (0), by dragging past
 * three quarters of the image width (1), or trashcan feedback (2). When no drag image exists, a
 * small state machine decides between a horizontal swipe on a SwipeMenuLayout row and ordinary
 * list scrolling.
 */
package na.app.studio.mp3player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.na.swipe.lib.SwipeMenu;
import com.na.swipe.lib.SwipeMenuAdapter;
import com.na.swipe.lib.SwipeMenuCreator;
import com.na.swipe.lib.SwipeMenuLayout;
import com.na.swipe.lib.SwipeMenuView;

public class TouchInterceptor extends ListView {
	
	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;	
	private int upperScrollBound;
	private int lowerScrollBound;
	/**
	 * Modes 0 and 1 enable the fling and drag-release removals; 2 is set by setTrashcan; -1, the
	 * default, enables neither.
	 */
	private int deleteMode = -1;
	/**
	 * Holds 0 while a gesture is undecided, 1 once it is a horizontal menu swipe, and 2 once it is
	 * a vertical scroll.
	 */
	private int dragState;
	/**
	 * srcPosition is the adapter position where the drag began; dragPosition is the slot the row
	 * would currently drop into.
	 */
	private int srcPosition;
	private int dragPosition;
	private int listHeight;
	/**
	 * These hold dp until init runs, then pixels. For example, at density 2 they become 10 and 6
	 * pixels.
	 */
	private int verticalSlop = 5;
	private int horizontalSlop = 3;
	private int normalHeight;
	private int halfNormalHeight;
	private int expandedHeight;
	private final int touchSlop;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private ImageView dragView;
	private Bitmap dragBitmap;
	private Drawable trashcan;
	private GestureDetector gestureDetector;
	private Rect tempRect = new Rect();	
	/**
	 * touchOffset is the touch point relative to the row's top-left corner. rawOffset converts
	 * list coordinates to screen coordinates for the overlay window.
	 */
	private int touchOffsetX;
	private int touchOffsetY;
	private int rawOffsetX;
	private int rawOffsetY;

	private SwipeMenuCreator menuCreator;
	private SwipeMenuLayout openMenu;
	private float downX, downY;
	private OnMenuItemClickListener menuItemClickListener;
	private SwipeListener swipeListener;
	private Interpolator openInterpolator;
	private Interpolator closeInterpolator;
	/**
	 * The adapter position under the last down event. It is compared on the next down to see
	 * whether the same row's menu is being touched again.
	 */
	private int downPosition;

	public TouchInterceptor(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		SharedPreferences prefs = context.getSharedPreferences("Music",Context.MODE_PRIVATE);
		deleteMode = prefs.getInt("deletemode", -1);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		final Resources res = getResources();
		normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
		halfNormalHeight = normalHeight / 2;
		expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
		// touchSlop is final and is set before init, which then converts the dp slops to pixels.
		init();
	}

	private void init() 
	{
		horizontalSlop = dpToPx(horizontalSlop);
		verticalSlop = dpToPx(verticalSlop);
		dragState = 0;
	}

	@Override
	public void setAdapter(ListAdapter adapter) 
	{
		if (adapter == null || adapter instanceof SwipeMenuAdapter) {
			super.setAdapter(adapter);
			return;
		}
		// Wraps every adapter in SwipeMenuAdapter so rows get swipe menus. A null adapter, or one
		// already wrapped (restoreItems puts getAdapter() back), is passed through as it is.
		super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {
			@Override
			public void createMenu(SwipeMenu menu) 
			{
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
			}

			@Override
			public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) 
			{
				boolean flag = false;
				if (menuItemClickListener != null) {
					flag = menuItemClickListener.onMenuItemClick(
							view.getPosition(), menu, index);
				}
				// A listener returning true keeps the menu open; otherwise the open row's menu
				// closes after the click.
				if (openMenu != null && !flag)
					openMenu.closeMenu();
			}
		});
	}

	public void setCloseInterpolator(Interpolator interpolator) 
	{
		closeInterpolator = interpolator;
	}

	public void setOpenInterpolator(Interpolator interpolator) 
	{
		openInterpolator = interpolator;
	}

	public Interpolator getOpenInterpolator() 
	{
		return openInterpolator;
	}

	public Interpolator getCloseInterpolator() 
	{
		return closeInterpolator;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
        // The fling detector is created lazily, only once, and only in mode 0 with a remove
        // listener set. A later change of mode does not discard it.
        if(removeListener != null && gestureDetector == null && deleteMode == 0){
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                	if (dragView != null) {
                		// A fling counts only above 1000 px/s to the right and ending past two
                		// thirds of the drag image width. For example, with a 600 px image it must
                		// end beyond x = 400.
                		if (velocityX > 1000) {
                			Rect r = tempRect;
                			dragView.getDrawingRect(r);
                			if (e2.getX() > r.right*2/3) {
                				 clearDragView();
                				 removeListener.onRemove(srcPosition);
                				 restoreItems(true);
                			}
                		}
                		return true;
                	}
                	return false;
                }
            });
        }

		if (dragListener != null || dropListener != null)
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int x = (int) event.getX();
				int y = (int) event.getY();
				int itemnum = pointToPosition(x, y);
				if (itemnum == AdapterView.INVALID_POSITION)
					break;

				// pointToPosition returns an adapter position, so the first visible position is
				// subtracted to get the child index.
				ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
				touchOffsetX = x - item.getLeft();
				touchOffsetY = y - item.getTop();
				rawOffsetX = (int)event.getRawX() - x;
				rawOffsetY = (int)event.getRawY() - y;
				// Only a touch in the leftmost 64 pixels of a row starts a drag; a touch elsewhere
				// falls through to clear any leftover drag image.
				if(x < 64){
					item.setDrawingCacheEnabled(true);
					Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
					startDrag(bitmap, x, y);
					dragPosition = itemnum;
					srcPosition = dragPosition;
					listHeight = getHeight();
					// The initial scroll bands leave a touch-slop margin around the start point.
					// For example, with height 900, y 100 and slop 16, upper = min(84, 300) = 84
					// and lower = max(116, 600) = 600.
					upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
					lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
					// Returning here skips ListView's own interception for this down event.
					return false;
				}
				clearDragView();
			}
		return super.onInterceptTouchEvent(event);
	}

	private int findPositionAt(int px, int py) 
	{
		int _py = py;
		// A point above the list is shifted down by one row height, and the row found there gives
		// the position one above it. For example, with normalHeight 100, py −30 checks y 70; if
		// that row is position 5, the result is 4. If no row above 0 is found, the hit test below
		// runs with the original py.
		if(py<0){
			_py=this.normalHeight+py;
			int pos=findPositionAt(px,_py);
			if(pos>0)
				return pos-1;
		}
		Rect r = tempRect;
		int c = getChildCount();
		// Children are scanned from last to first, and the result is the adapter position of the
		// first hit, or −1.
		for(int i = c-1; i >= 0; i--){
			View v = getChildAt(i);
			v.getHitRect(r);
			if(r.contains(px, py))
				return getFirstVisiblePosition()+i;

		}
		return -1;
	}

	private int getInsertPosition(int py)
	{
		// Converts the finger position to the dragged row's top, then shifts up by half a row so
		// the slot changes when that top crosses the middle of a row. Rows at or before
		// srcPosition map one slot further down. Above all rows gives 0, and below all rows gives
		// -1.
		int yInList = py - touchOffsetY;
		yInList-=this.halfNormalHeight;
		int pos = findPositionAt(0, yInList);
		if(pos >= 0){
			if(pos<=srcPosition)
				pos+=1;
		}else if(yInList<0){
			pos=0;
		}
		return pos;				
	}

	private void updateScrollBounds(int py)
	{
		// Once the finger has moved past a starting band, that bound relaxes to the plain third of
		// the list. For example, an upper bound of 84 becomes 300 once y reaches 300 on a 900 px
		// list.
		if (py >= listHeight/3)
			upperScrollBound = listHeight / 3;
		if (py <= listHeight * 2 / 3)
			lowerScrollBound = listHeight * 2 /3;
	}

	private void restoreItems(boolean toNormal)
	{
		// Each existing child gets its normal height back and is made visible again. The loop ends
		// only when no child exists at index i even after a forced layout.
		for (int i = 0; true; i++) {
			View v = getChildAt(i);
			if (v == null) {
				if (toNormal) {
					// reset the adapter, keeping the scroll position
					int first = getFirstVisiblePosition();
					// This reads the first child's top, so at least one child must exist when
					// toNormal is true.
					int off = getChildAt(0).getTop();
					setAdapter(getAdapter());
					setSelectionFromTop(first, off);
				}
				try {
					// force children to be recreated where needed
					layoutChildren();
					v = getChildAt(i);
				} catch (IllegalStateException iex) {
				}
				if (v == null) {
					return;
				}
			}
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = normalHeight;
			v.setLayoutParams(params);
			v.setVisibility(View.VISIBLE);
		}
	}

	private void updateDragLayout() 
	{
		// The target slot is turned into a child index. When dragging downward, the source row
		// still occupies a slot above, so the index moves one further. For example, with first
		// visible 0, source 2 and target 4, child 5 is expanded and child 2 is shrunk to 1 px.
		int visiblePosition = dragPosition - getFirstVisiblePosition();		
		if(dragPosition > srcPosition)
			visiblePosition+=1;
		int headViewsCount = getHeaderViewsCount();
		View draggedRow = getChildAt(srcPosition - getFirstVisiblePosition());
		for (int i = 0; true; i++) {
			View v = getChildAt(i);
			if (v == null) {
				return;
			}
			int height = normalHeight;
			int visibility = View.VISIBLE;
			// A target among the header rows opens the gap at the first non-header row instead.
			if (dragPosition < headViewsCount && i == headViewsCount) {
				if (v.equals(draggedRow)) {
					visibility = View.INVISIBLE;
				} else {
					height = expandedHeight;
				}
			}
			else if (v.equals(draggedRow)) {	
				// The source row is only hidden, keeping its height, while it has not moved or
				// when it is the last item; otherwise it collapses to 1 px so the gap elsewhere
				// does not double the spacing.
				if(dragPosition==srcPosition || getPositionForView(v)==getCount()-1)
					visibility = View.INVISIBLE;
				else
					height=1;
			 }
			else if (i == visiblePosition) {
				// The gap is not opened for the last item or for a header position.
				if (dragPosition >= headViewsCount && dragPosition < getCount()-1)				
					height = expandedHeight;
			}
				
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = height;
			v.setLayoutParams(params);
			v.setVisibility(visibility);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled=false;

        // The fling detector sees every event, including events outside a drag, since it only acts
        // when a drag image exists.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

		if((dragListener!=null || dropListener!= null) && dragView!=null){
			int action = event.getAction(); 
			switch (action & MotionEvent.ACTION_MASK) {
			// A release or ACTION_CANCEL ends a drag. In mode 1 a release past three quarters of the
			// drag image width removes the row. Otherwise the move is reported and the layout
			// restored without rebuilding.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = tempRect;
				// The image bounds are read before clearDragView, because that call discards
				// dragView.
				dragView.getDrawingRect(r);
				clearDragView();
				if (deleteMode == 1 && event.getX() > r.right*3/4 ) {
					if (removeListener != null) {
						removeListener.onRemove(srcPosition);
					}
					restoreItems(true);	
				} else {
					// The drop is reported only for a slot inside the adapter range, as the
					// original position and the final slot.
					if (dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
						dropListener.onDrop(srcPosition, dragPosition);
					}
					restoreItems(false);
				}
				break;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();
				moveDragView(x, y);
				int pos = getInsertPosition(y);
				// A negative slot means the finger is below every row, so neither the layout nor
				// the scroll changes.
				if(pos>=0){ 
					// The drag listener gets the previous slot and the new one, once per slot
					// change and once on the first down.
					if(action==MotionEvent.ACTION_DOWN||pos!=dragPosition){
						if(dragListener!=null)
							dragListener.onDrag(dragPosition, pos);	
						dragPosition=pos;
						updateDragLayout();
					}
					updateScrollBounds(y);
					int speed = 0;
					// For example, with height 900 and bounds 300 and 600, y above 750 scrolls 16
					// px per 30 ms and y between 600 and 750 scrolls 4 px. Once the last row is
					// visible, speed 1 is used.
					if(y>lowerScrollBound){
						if(getLastVisiblePosition()<getCount()-1){
							speed = y>(listHeight+lowerScrollBound)/2 ? 16:4;
						}
						else
							speed=1;
					}else if(y<upperScrollBound){
						speed = y<upperScrollBound/2 ? -16 : -4;
						// Upward scrolling stops when the first row is already fully shown below
						// the top padding.
						if(getFirstVisiblePosition()==0 && getChildAt(0).getTop()>=getPaddingTop())
							speed=0;
					}
					if(speed!=0)
						smoothScrollBy(speed, 30);
				}
				break;
			}
			handled=true;
		} else {
			// Without an open menu, every non-down event goes straight to the ListView.
			if(event.getAction() != MotionEvent.ACTION_DOWN && openMenu == null) {
				handled = super.onTouchEvent(event);
			} else {				
				int action = MotionEventCompat.getActionMasked(event);
				switch (action) {
				case MotionEvent.ACTION_DOWN:					 				
					int oldPosition = this.downPosition;
					downX = event.getX();
					downY = event.getY();
					dragState = 0;

					this.downPosition = pointToPosition((int) event.getX(),
							(int) event.getY());
					// A new down on the same row whose menu is open is treated as continuing the
					// swipe and is consumed.
					if (this.downPosition == oldPosition) {
						if (openMenu != null) {
							if (openMenu.isOpen()){
								dragState = 1;
								openMenu.onSwipe(event);
								return true;
							}
						}
					}
					
					View rowView = getChildAt(this.downPosition
							- getFirstVisiblePosition());
				    try {
				    	// A row that is not a SwipeMenuLayout, or a missing row, throws inside the
				    	// try and is ignored. A row with swiping disabled consumes the event here.
				    	if(!((SwipeMenuLayout) rowView).isSwipeEnabled())
				    		return true;
				    }catch (Exception ex) { }
					// Touching a different row closes any open menu before that row becomes the
					// candidate.
					if (openMenu != null && openMenu.isOpen()) {						
						openMenu.closeMenu();
						openMenu = null;
					}
					if (rowView instanceof SwipeMenuLayout) {
						openMenu = (SwipeMenuLayout) rowView;
					}
					if (openMenu != null) {
						openMenu.onSwipe(event);						
					}
					break;
				case MotionEvent.ACTION_UP:
					rowView = getChildAt(this.downPosition
							- getFirstVisiblePosition());
					try {
						if(!((SwipeMenuLayout) rowView).isSwipeEnabled())
							return true;
					} catch (Exception ex){ }
					if (dragState == 1) {
						if (this.openMenu != null) {
		 					this.openMenu.onSwipe(event);
		 					if(!this.openMenu.isOpen()){
	 							// Once a swipe ends with the menu closed, the row is forgotten, so
	 							// the swipe end listener may receive −1.
	 							this.downPosition = -1;
	 							this.openMenu = null;
		 					}
		 				}
						
		 				if (this.swipeListener != null) {
		 					this.swipeListener.onSwipeEnd(this.downPosition);
		 				}		 				
		 				// The release is turned into a cancel for the ListView, so a finished
		 				// swipe does not also fire an item click.
		 				event.setAction(MotionEvent.ACTION_CANCEL);
		 				super.onTouchEvent(event);		 				
		 				return true;
					}
						
					break;
				case MotionEvent.ACTION_MOVE:
					rowView = getChildAt(this.downPosition
							- getFirstVisiblePosition());		
					try {
						if(!((SwipeMenuLayout) rowView).isSwipeEnabled())
							return true;
					} catch (Exception ex){ }
										
					float dy = Math.abs((event.getY() - this.downY));
					float dx = Math.abs((event.getX() - this.downX));
					if (dragState == 1) {
						if (this.openMenu != null) {
		 					this.openMenu.onSwipe(event);
		 				}
		 				// While swiping, the selector highlight is cleared and the ListView gets a
		 				// cancel, so the list neither scrolls nor shows a pressed row.
		 				getSelector().setState(new int[] { 0 });
		 				event.setAction(MotionEvent.ACTION_CANCEL);
		 				super.onTouchEvent(event);
		 				return true;
					} else if (dragState == 0) {
						// Vertical movement is tested first, so a diagonal move beyond both slops
						// becomes a scroll, not a swipe.
						if (Math.abs(dy) > this.verticalSlop) {
							dragState = 2;
						} else if (dx > this.horizontalSlop) {
							dragState = 1;
							if (this.swipeListener != null) {
								this.swipeListener.onSwipeStart(this.downPosition);
							}
						}

					}	
					break;
				}
				handled = super.onTouchEvent(event);
			}	
		}
		return handled;
	}

	private int dpToPx(int dp) 
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) 
	{
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) 
	{
		this.menuItemClickListener = onMenuItemClickListener;
	}

	public void setOnSwipeListener(SwipeListener onSwipeListener) 
	{
		this.swipeListener = onSwipeListener;
	}

	private void startDrag(Bitmap bitmap, int x, int y) 
	{
		clearDragView();
		
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The row's left edge in list coordinates is x − touchOffsetX; adding rawOffsetX places
		// the image on screen so it stays under the finger at the point where the row was touched.
		windowParams.x = x - touchOffsetX + rawOffsetX;
		windowParams.y = y - touchOffsetY + rawOffsetY;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the list, which keeps
		// receiving the drag events.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;
		Context context = getContext();
		ImageView view = new ImageView(context);
		view.setBackgroundResource(R.drawable.playlist_tile_drag); 
		view.setPadding(0, 0, 0, 0);
		view.setImageBitmap(bitmap);
		dragBitmap = bitmap;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(view, windowParams);
		dragView = view;
	}

	private void moveDragView(int x, int y)
	{
		if (deleteMode == 1) {
			int width = dragView.getWidth();
			if (x > width/2) {
				// In mode 1 the image fades as the finger passes half its width. For example, with
				// width 400 and x 300, alpha = 100 / 200 = 0.5, reaching 0 at x = 400.
				windowParams.alpha = (float)(width-x)/(width/2);
			}
			else {
				windowParams.alpha=1.0f;
			}
		}
		// Only modes 0 and 2 let the image follow the finger sideways; any other mode keeps it at
		// x = 0.
		if (deleteMode == 0 || deleteMode == 2) {
			windowParams.x = x - touchOffsetX + rawOffsetX;
		} else {
			windowParams.x = 0;
		}
		windowParams.y = y - touchOffsetY + rawOffsetY;
		windowManager.updateViewLayout(dragView, windowParams);
		if (trashcan != null) { 
			int width = dragView.getWidth();
			// The trashcan shows level 2 when the finger is in the bottom quarter of the list, and
			// level 1 when it is past a quarter of the image width.
			if (y > getHeight() * 3 / 4) {
				trashcan.setLevel(2);
			} else if (width > 0 && x > width / 4) {
				trashcan.setLevel(1);
			} else {
				trashcan.setLevel(0);
			}
		}
	} 

	private void clearDragView() 
	{
		// Each part is null-checked, so a second call does nothing. The overlay window is removed
		// before the bitmap is recycled.
		if (dragView != null) {
			dragView.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		if (trashcan != null) {
			trashcan.setLevel(0);
		}
	} 

	public void setTrashcan(Drawable trash) 
	{
		trashcan = trash;
		// Setting a trashcan switches the view to mode 2, overriding the stored mode.
		deleteMode = 2;
	}

	public void setDragListener(DragListener l) 
	{
		dragListener = l;
	}

	public void setDropListener(DropListener l) 
	{
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) 
	{
		removeListener = l;
	}	

	public interface DragListener 
	{
		/**
		 * Called with the previous slot and the new slot each time the drop target changes during
		 * a drag.
		 */
		void onDrag(int source, int dest);
	}

	public interface DropListener 
	{
		void onDrop(int source, int dest);
	}

	public interface RemoveListener 
	{
		/**
		 * Receives the adapter position where the removed drag started.
		 */
		void onRemove(int which);
	}

	public interface OnMenuItemClickListener {
		/**
		 * Returning true keeps the row's menu open after the click.
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface SwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}	
}
