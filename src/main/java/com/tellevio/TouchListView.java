/*
 * Lets list rows be reordered by dragging a handle, the row's view with iconId. A down touch on
 * the handle copies the row into a bitmap shown in a floating window; later move events slide that
 * window, find the row under it, resize rows to open a gap there and scroll the list near its
 * edges. On up or cancel the window is removed, DropListener gets the start and final positions
 * and row heights are restored. onInterceptTouchEvent starts a drag and onTouchEvent continues it,
 * both only while a drag or drop listener is set. Gaps and hit tests assume every row is
 * itemHeight tall.
 */
package com.tellevio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A ListView whose items can be reordered by dragging them by their icon handle.
 */
public class TouchListView extends ListView {

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    private ImageView dragView;
    private DragListener dragListener;
    private DropListener dropListener;

    /**
     * Adapter position of the dragged row when the drag began.
     */
    private int startPosition;
    /**
     * Adapter position where the row would drop now; reported to both listeners.
     */
    private int currentPosition;
    /**
     * Finger Y minus the dragged row's top at touch down, so the floating image keeps the grip
     * point under the finger.
     */
    private int touchOffsetY;
    /**
     * Raw screen Y minus list-local Y at touch down; turns list coordinates into window
     * coordinates for the floating view.
     */
    private int screenOffsetY;
    private int listHeight;
    /**
     * A finger above topScrollBound or below bottomScrollBound scrolls the list.
     */
    private int topScrollBound;
    private int bottomScrollBound;

    /**
     * Scratch rectangle reused by hit tests to avoid allocating on each touch event.
     */
    private Rect tempRect = new Rect();
    /**
     * Stays -1 unless setItemHeight or the attribute constructor sets it.
     */
    private int itemHeight = -1;
    private int iconId = -1;
    private int dragBackgroundColor = 0;
    /**
     * Platform touch slop in pixels, used to widen the initial scroll bounds.
     */
    private final int touchSlop;
    /**
     * Owned by the floating view; stopDrag recycles it.
     */
    private Bitmap dragBitmap;
    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With attributes present, rows default to 64 px and R.id.icon is the handle; otherwise
        // itemHeight and iconId stay -1.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (attrs != null) {
            itemHeight = 64;
            iconId = R.id.icon;
        }
    }

    /**
     * Scans visible children from last to first and returns the adapter position of the first
     * whose hit rect contains the point, or -1 when none does.
     */
    private int childPositionAt(int x, int y) {
        Rect childRect = tempRect;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(childRect);
            if (childRect.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * Resizes the visible items so that a gap opens at the current drop position
     * and the dragged item is hidden or collapsed.
     */
    private void adjustItemLayouts() {
        // gapIndex is the child index that receives the gap. When moving down, the gap goes one
        // row further because the dragged row still occupies its old slot. For example, start 2,
        // current 5 and first visible 0 give gapIndex = 6.
        int gapIndex = (currentPosition - getFirstVisiblePosition()) + (currentPosition > startPosition ? 1 : 0);
        // The dragged row's own child, or null when it has scrolled out of view, in which case no
        // row is hidden or collapsed.
        View targetView = getChildAt(startPosition - getFirstVisiblePosition());
        // Runs until getChildAt returns null, past the last visible child.
        for (int i = 0; true; i++) {
            View child = getChildAt(i);
            if (child == null) {
                break;
            }
            int h = itemHeight;
            int vis = View.VISIBLE;
            int grav = Gravity.CENTER_VERTICAL;
            if (child.equals(targetView)) {
                // Until the drop position changes, the row stays in place but invisible; after
                // that it collapses to 1 px so only the gap marks the drop spot.
                if (currentPosition == startPosition) {
                    vis = View.INVISIBLE;
                } else {
                    h = 1;
                }
            } else if (i == gapIndex && currentPosition < getCount() - 1) {
                h *= 2;
                grav = Gravity.BOTTOM;
            }
            // Rows without a handle view keep their layout.
            if (hasHandle(child)) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.height = h;
                if (child instanceof LinearLayout) {
                    LinearLayout linear = (LinearLayout) child;
                    linear.setGravity(grav);
                } else if (child instanceof RelativeLayout) {
                    RelativeLayout relativeLayout = (RelativeLayout) child;
                    relativeLayout.setGravity(grav);
                }
                child.setLayoutParams(params);
                child.setVisibility(vis);
            }
        }
        layoutChildren();
    }

    /**
     * Moves each bound to its third line once the finger has passed that line toward the middle.
     * With listHeight 900, slop 8 and a touch at y 100, topScrollBound starts at 92, so upward
     * scrolling needs y below 92; once y reaches 300 the bound becomes 300.
     */
    private void updateScrollBounds(int y) {
        if (y >= listHeight / 3) {
            topScrollBound = listHeight / 3;
        }
        if (y <= (listHeight * 2) / 3) {
            bottomScrollBound = listHeight * 2 / 3;
        }
    }

    /**
     * Replaces any earlier floating view with an unfocusable, untouchable window showing the
     * bitmap, and takes ownership of the bitmap.
     */
    private void startDrag(Bitmap bitmap, int x, int y) {
        stopDrag();

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragLayoutParams.x = x;
        // Window top is the row's top in the list (finger Y minus grip offset) plus the
        // list-to-screen offset.
        dragLayoutParams.y = y - touchOffsetY + screenOffsetY;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        ImageView v = new ImageView(getContext());
        v.setBackgroundColor(dragBackgroundColor);
        v.setImageBitmap(bitmap);
        dragBitmap = bitmap;

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    /**
     * Puts every row with a handle back at itemHeight, centered and visible. With attach set, it
     * first resets the adapter and restores the scroll position.
     */
    private void refreshItemLayouts(boolean attach) {
        for (int i = 0; true; i++) {
            View child = getChildAt(i);
            if (child == null) {
                if (attach) {
                    int first = getFirstVisiblePosition();
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(first, top);
                }
                // Restored heights change how many rows fit, so layout runs again and the loop
                // goes on if a child now exists at index i.
                layoutChildren();
                child = getChildAt(i);
                if (child == null) {
                    break;
                }
            }
            if (hasHandle(child)) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.height = itemHeight;
                if (child instanceof LinearLayout) {
                    LinearLayout linear = (LinearLayout) child;
                    linear.setGravity(Gravity.CENTER_VERTICAL);
                } else if (child instanceof RelativeLayout) {
                    RelativeLayout relativeLayout = (RelativeLayout) child;
                    relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
                }
                child.setLayoutParams(params);
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Probes half a row above the floating image's top and shifts positions at or above the start
     * row down by one. With itemHeight 64, touchOffsetY 20 and finger y 300, the probe is at 248;
     * if that is position 3 and startPosition is 5, the result is 4. A probe above the list gives
     * 0, any other miss -1.
     */
    private int computeDropPosition(int x, int y) {
        int snappedY = y - touchOffsetY - itemHeight / 2;
        int position = childPositionAt(x, snappedY);
        if (position >= 0) {
            if (position <= startPosition) {
                position += 1;
            }
        } else {
            if (snappedY < 0) {
                position = 0;
            }
        }
        return position;
    }

    /**
     * Each part is skipped when already null, so this can run before a new drag and again at
     * release.
     */
    private void stopDrag() {
        if (dragView != null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(dragView);
            // The image is cleared before the bitmap is recycled so the view holds no recycled
            // bitmap.
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    /**
     * Moves the floating window vertically only; x keeps its drag-start value. Needs the window
     * manager and params set by startDrag.
     */
    private void updateDragView(int x, int y) {
        dragLayoutParams.y = y - touchOffsetY + screenOffsetY;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    /**
     * Rows are draggable only if they contain a view with iconId; subclasses may change the test.
     */
    protected boolean hasHandle(View view) {
        return (view.findViewById(iconId) != null);
    }

    /**
     * Receives the previous and new drop position each time it changes, and on every DOWN during a
     * drag.
     */
    public interface DragListener {

        void onDrag(int from, int to);
    }

    /**
     * Receives the start and final positions once, at release; the list itself moves no data.
     */
    public interface DropListener {

        void drop(int from, int to);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a DOWN event can begin a drag.
        if ((dragListener != null || dropListener != null)
                && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int itemPos = pointToPosition(x, y);
            if (itemPos != AdapterView.INVALID_POSITION) {
                View dragItem = getChildAt(itemPos - getFirstVisiblePosition());
                if (hasHandle(dragItem)) {
                    touchOffsetY = y - dragItem.getTop();
                    screenOffsetY = ((int) ev.getRawY()) - y;
                    View dragHandle = dragItem.findViewById(iconId);
                    Rect r = tempRect;
                    r.left = dragHandle.getLeft();
                    r.right = dragHandle.getRight();
                    r.top = dragHandle.getTop();
                    r.bottom = dragHandle.getBottom();
                    // The handle's horizontal bounds plus the row's left edge and left padding
                    // give its span in list x.
                    int itemLeft = dragItem.getPaddingLeft() + dragItem.getLeft();
                    // Only a touch strictly inside the handle's horizontal span starts a drag;
                    // elsewhere the row behaves normally.
                    if ((r.left + itemLeft) < x && x < (r.right + itemLeft)) {
                        dragItem.setDrawingCacheEnabled(true);
                        // Copies the cache, because the cache bitmap belongs to the view and is
                        // dropped when caching is turned off.
                        Bitmap bitmap = Bitmap.createBitmap(dragItem.getDrawingCache());
                        dragItem.setDrawingCacheEnabled(false);
                        Rect listBounds = new Rect();
                        getGlobalVisibleRect(listBounds, null);
                        startDrag(bitmap, listBounds.left + dragItem.getLeft(), y);
                        currentPosition = itemPos;
                        startPosition = currentPosition;
                        listHeight = getHeight();
                        // Bounds sit at the thirds of the list unless the touch is already in an
                        // outer third; then they move just past the touch by the slop, so the list
                        // does not scroll at once.
                        topScrollBound = Math.min(y - touchSlop, listHeight / 3);
                        bottomScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
                        // Not intercepted; the drag goes on in onTouchEvent, where a non-null
                        // dragView marks it active.
                        return false;
                    } else {
                        // A touch off the handle leaves dragView null, so onTouchEvent treats the
                        // gesture as a normal list touch.
                        dragView = null;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragView.getDrawingRect(tempRect);
                    stopDrag();
                    // Skipped when currentPosition lies outside 0 to getCount() - 1.
                    if (dropListener != null && currentPosition >= 0 && currentPosition < getCount()) {
                        dropListener.drop(startPosition, currentPosition);
                    }
                    // Heights are restored after the listener has had its chance to change the
                    // data.
                    refreshItemLayouts(false);
                    break;

                case MotionEvent.ACTION_DOWN:
                // On DOWN the listener is told and the layout adjusted even when the position is
                // unchanged.
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    updateDragView(x, y);
                    int position = computeDropPosition(x, y);
                    // A negative position keeps the current drop position and skips scrolling.
                    if (position >= 0) {
                        if (action == MotionEvent.ACTION_DOWN || position != currentPosition) {
                            if (dragListener != null) {
                                dragListener.onDrag(currentPosition, position);
                            }
                            currentPosition = position;
                            adjustItemLayouts();
                        }
                        // Speed is pixels per event: 16 in the outer half of the area past a
                        // bound, 4 in the inner half. With listHeight 900 and bottomScrollBound
                        // 600, y 700 gives 4 and y 760 gives 16.
                        updateScrollBounds(y);
                        int speed = 0;
                        if (y > bottomScrollBound) {
                            if (y > (listHeight + bottomScrollBound) / 2) {
                                speed = 16;
                            } else {
                                speed = 4;
                            }
                        } else if (y < topScrollBound) {
                            if (y < topScrollBound / 2) {
                                speed = -16;
                            } else {
                                speed = -4;
                            }
                        }
                        if (speed != 0) {
                            // Scrolls by placing the row at the list's vertical middle speed
                            // pixels higher, or lower when speed is negative.
                            int ref = pointToPosition(0, listHeight / 2);
                            if (ref == AdapterView.INVALID_POSITION) {
                                //we hit a divider or an invisible view, check somewhere else
                                ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
                            }
                            // If ref is still INVALID_POSITION, the index is negative, getChildAt
                            // returns null and no scroll happens.
                            View view = getChildAt(ref - getFirstVisiblePosition());
                            if (view != null) {
                                int outTop = view.getTop();
                                setSelectionFromTop(ref, outTop - speed);
                            }
                        }
                    }
                    break;
            }
            // Every event is consumed while dragging, so the list's own scrolling and clicks do
            // not run.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Must equal the real row height in pixels, since gap sizes and the drop probe use it.
     */
    public void setItemHeight(int height) {
        itemHeight = height;
    }
}
