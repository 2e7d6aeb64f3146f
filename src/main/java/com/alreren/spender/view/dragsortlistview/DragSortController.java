/*
 * Every touch reaches onTouch, which feeds dragDetector, whose callbacks are this class's gesture
 * methods. After a drag has started with swiping enabled in removalMode 1, onTouch also feeds
 * flingDetector. onDown records the rows whose drag handle, swipe handle and tap-remove view were
 * hit. onDown, onScroll or onLongPress then start the drag through startDrag, which picks the
 * allowed axes for DragSortListView. Gesture state is reset on down and partly on up or cancel. A
 * swipe removes its row after a fast fling or a release beyond half the list width.
 */
package com.alreren.spender.view.dragsortlistview;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Turns touches on a DragSortListView into sort drags and swipe removals. dragStartMode 0 starts a
 * drag on touch down, 1 on vertical movement and 2 on long press. removalMode 1 tracks swipes on
 * swipeHandleId. removalMode 0 removes a row when tapRemoveId is tapped.
 */
public class DragSortController extends FloatViewManager
        implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private int swipeHandleId;
    private int downPosition;
    private int downX;
    private int downY;
    private int dragHandleId;
    private int removalMode;
    private boolean dragStarted;
    private GestureDetector dragDetector;
    private int tapRemoveId;
    private int tapRemovePosition;
    /**
     * Horizontal fling speed, in pixels per second as GestureDetector reports it, that must be
     * exceeded for a fling to remove a row.
     */
    private float flingThreshold;
    private GestureDetector.OnGestureListener flingListener;
    private GestureDetector flingDetector;
    /**
     * Left of the row last hit in findPositionForView (itemTop holds its top); touch coordinates
     * minus these give the grab point within the row.
     */
    private int itemLeft;
    private DragSortListView listView;
    private int dragStartMode;
    private int swipeOffsetX;
    private int swipePosition;
    private boolean sortEnabled;
    private int[] screenLocation;
    private boolean swipeEnabled;
    private boolean swiping;
    private boolean touchActive;
    private int itemTop;
    /**
     * Distance in pixels that a move must exceed before onScroll treats it as vertical or
     * horizontal.
     */
    private int touchSlop;

    public DragSortController(DragSortListView listView, int dragHandleId, int dragStartMode, int removalMode, int tapRemoveId, int swipeHandleId) {
        super(listView);
        this.dragStartMode = 0;
        this.sortEnabled = true;
        this.swipeEnabled = false;
        this.swiping = false;
        this.downPosition = -1;
        this.swipePosition = -1;
        this.tapRemovePosition = -1;
        this.screenLocation = new int[2];
        this.dragStarted = false;
        this.flingThreshold = 500.0f;
        // A fling faster than the threshold ends the drag with removal, unless the float sits more
        // than a fifth of the list width on the opposite side. With a 500 px list the fifth is
        // 100: a rightward fling at offset -50 removes the row, and at -150 it does not. swiping
        // is cleared either way, so each swipe is judged by one fling.
        this.flingListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
                if (DragSortController.this.swipeEnabled && DragSortController.this.swiping) {
                    int fifthWidth = DragSortController.this.listView.getWidth() / 5;
                    if (velocityX > DragSortController.this.flingThreshold) {
                        if (DragSortController.this.swipeOffsetX > -fifthWidth) {
                            DragSortController.this.listView.stopDragWithVelocity(true, velocityX);
                        }
                    } else if (velocityX < -DragSortController.this.flingThreshold && DragSortController.this.swipeOffsetX < fifthWidth) {
                        DragSortController.this.listView.stopDragWithVelocity(true, velocityX);
                    }
                    DragSortController.this.swiping = false;
                }
                return false;
            }
        };
        this.listView = listView;
        this.dragDetector = new GestureDetector(listView.getContext(), this);
        this.flingDetector = new GestureDetector(listView.getContext(), this.flingListener);
        // Long press is off here so this detector only reports flings. The drag detector keeps
        // long press for dragStartMode 2.
        this.flingDetector.setIsLongpressEnabled(false);
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        this.dragHandleId = dragHandleId;
        this.tapRemoveId = tapRemoveId;
        this.swipeHandleId = swipeHandleId;
        this.setRemovalMode(removalMode);
        this.setDragStartMode(dragStartMode);
    }

    public int findDragHandlePosition(MotionEvent ev) {
        return this.findPositionForView(ev, this.dragHandleId);
    }

    /**
     * Returns the list position, counting headers, of the row whose view layoutHandleId contains
     * the touch, or of any touched row when the id is 0, and -1 otherwise. Callers subtract the
     * header count before passing the position to the list. On a hit, the row's left and top are
     * stored for computing grab offsets.
     */
    public int findPositionForView(MotionEvent ev, int layoutHandleId) {
        int res;
        int x = (int)ev.getX();
        int y = (int)ev.getY();
        int pos = this.listView.pointToPosition(x, y);
        int numHeaders = this.listView.getHeaderViewsCount();
        int numFooters = this.listView.getFooterViewsCount();
        int count = this.listView.getCount();
        // pointToPosition gives -1 for a miss. Header and footer rows are rejected, so they never
        // start a drag or removal here.
        if (pos != -1 && pos >= numHeaders && pos < count - numFooters) {
            ListView listView = this.listView;
            int childIndex = pos - listView.getFirstVisiblePosition();
            View child = listView.getChildAt(childIndex);
            int rawX = (int)ev.getRawX();
            int rawY = (int)ev.getRawY();
            View dragBox;
            if (layoutHandleId == 0) {
                dragBox = child;
            }
            else {
                dragBox = child.findViewById(layoutHandleId);
            }
            if (dragBox != null) {
                dragBox.getLocationOnScreen(this.screenLocation);
                // Uses raw screen coordinates with strict comparisons. For a handle at screen
                // point (100, 300) sized 50 by 50, a touch at (120, 320) hits, while one exactly
                // at x 100 misses.
                if (rawX > this.screenLocation[0] && rawY > this.screenLocation[1] && rawX < this.screenLocation[0] + dragBox.getWidth() && rawY < this.screenLocation[1] + dragBox.getHeight()) {
                    this.itemLeft = child.getLeft();
                    this.itemTop = child.getTop();
                    res = pos;
                    return res;
                }
            }
        }
        res = -1;
        return res;
    }

    public int findSwipeHandlePosition(MotionEvent ev) {
        return this.findPositionForView(ev, this.swipeHandleId);
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        if (this.swipeEnabled && swiping) {
            swipeOffsetX = floatPoint.x;
        }
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        // The tap-remove row is recorded only with swipe enabled in removalMode 0. In
        // dragStartMode 0 a hit on the drag handle starts the drag at once, with the grab point
        // taken relative to the row found. Returning true keeps the detector reporting scroll,
        // long press and tap for this gesture.
        if (this.swipeEnabled && this.removalMode == 0) {
            this.tapRemovePosition = this.findPositionForView(ev, this.tapRemoveId);
        }
        this.downPosition = this.findDragPosition(ev);
        if (this.downPosition != -1 && this.dragStartMode == 0) {
            this.startDrag(this.downPosition, (int)ev.getX() - this.itemLeft, (int)ev.getY() - this.itemTop);
        }
        this.swiping = false;
        this.touchActive = true;
        this.swipeOffsetX = 0;
        this.swipePosition = this.findSwipePosition(ev);
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        // Uses downX and downY, stored by onTouch when the touch went down, together with the row
        // origin found in onDown.
        if (this.downPosition != -1 && this.dragStartMode == 2) {
            this.listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            this.startDrag(this.downPosition, this.downX - this.itemLeft, this.downY - this.itemTop);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // e1 is the down event, so the distances measured below run from the touch-down point,
        // while the grab offsets use the current point e2.
        int eventX = (int)e1.getX();
        int eventY = (int)e1.getY();
        int x2 = (int)e2.getX();
        int y2 = (int)e2.getY();
        int xOffset = x2 - this.itemLeft;
        int yOffset = y2 - this.itemTop;
        // Only the first qualifying scroll starts a drag. dragStarted blocks the rest until up or
        // cancel. Movement past the touch slop picks the kind: vertical sorts in dragStartMode 1,
        // horizontal swipes when enabled.
        if (this.touchActive && !this.dragStarted && (this.downPosition != -1 || this.swipePosition != -1)) {
            int trackPosition;
            if (this.downPosition != -1) {
                if (this.dragStartMode == 1 && Math.abs(y2 - eventY) > this.touchSlop && this.sortEnabled) {
                    trackPosition = this.downPosition;
                }
                else {
                    // The drag handle was hit without enough vertical movement, so this falls back
                    // to a swipe. That happens only outside dragStartMode 0, with horizontal
                    // movement past the slop and swipe enabled.
                    if (this.dragStartMode == 0 || Math.abs(x2 - eventX) <= this.touchSlop || !this.swipeEnabled) {
                        return false;
                    }
                    this.swiping = true;
                    trackPosition = this.swipePosition;
                }
            }
            else if (this.swipePosition != -1) {
                if (Math.abs(x2 - eventX) > this.touchSlop && this.swipeEnabled) {
                    this.swiping = true;
                    trackPosition = this.swipePosition;
                }
                else {
                    // When only a swipe handle was hit, vertical movement past the slop abandons
                    // the gesture. touchActive stays false until the next down, so no swipe can
                    // start later; with a slop of 8, moving 12 down and 3 across does this.
                    if (Math.abs(y2 - eventY) > this.touchSlop) {
                        this.touchActive = false;
                    }
                    return false;
                }
            }
            else {
                return false;
            }
            this.startDrag(trackPosition, xOffset, yOffset);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // Converts the list position to an item index by subtracting headers: position 3 with one
        // header removes item 2.
        if (this.swipeEnabled && this.removalMode == 0 && this.tapRemovePosition != -1) {
            DragSortListView listView = this.listView;
            listView.removeItem(tapRemovePosition - listView.getHeaderViewsCount());
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Nothing happens while the list has drag disabled or has itself intercepted the gesture.
        // Every branch returns false, so the list still handles each event itself.
        if (this.listView.isDragEnabled() && !this.listView.listViewIntercepted()) {
            // The detector is fed before downX and downY are stored, so onDown runs first;
            // onLongPress reads these values later.
            this.dragDetector.onTouchEvent(ev);
            if (this.swipeEnabled && this.dragStarted && this.removalMode == 1) {
                this.flingDetector.onTouchEvent(ev);
            }
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = (int)ev.getX();
                    this.downY = (int)ev.getY();
                    return false;
                case MotionEvent.ACTION_UP:
                    // A release beyond half the list width removes the swiped row: on a 600 px
                    // list an offset of -350 removes it, and -250 does not.
                    if (this.swipeEnabled && this.swiping) {
                        int offsetX = this.swipeOffsetX;
                        if ((offsetX < 0 ? -offsetX : offsetX) > this.listView.getWidth() / 2) {
                            this.listView.stopDragWithVelocity(true, 0.0f);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    return false;
            }
            // Only up and cancel reach this point, ending the gesture's drag state; other actions
            // have already returned above.
            this.swiping = false;
            this.dragStarted = false;
            return false;
        }
        return false;
    }

    public int findDragPosition(MotionEvent ev) {
        return this.findDragHandlePosition(ev);
    }

    public boolean startDrag(int position, int deltaX, int deltaY) {
        // A swipe gets only horizontal freedom and a sort only vertical. While swiping with sort
        // enabled, the flags are just the X pair; when not swiping with sort disabled, they are 0.
        int dragFlags = this.sortEnabled && !this.swiping ? DragSortListView.DRAG_NEG_Y | DragSortListView.DRAG_POS_Y : 0;
        if (this.swipeEnabled && this.swiping) {
            dragFlags |= DragSortListView.DRAG_POS_X;
            dragFlags |= DragSortListView.DRAG_NEG_X;
        }
        DragSortListView listView = this.listView;
        // The list expects an item index without headers. Its result is kept in dragStarted, which
        // stops onScroll from starting a second drag in the same gesture.
        this.dragStarted = listView.startDrag(position - listView.getHeaderViewsCount(), dragFlags, deltaX, deltaY);
        return this.dragStarted;
    }

    public int findSwipePosition(MotionEvent ev) {
        // Swipe handles are looked for only in removalMode 1; in other modes swipePosition is -1.
        return this.removalMode == 1 ? this.findSwipeHandlePosition(ev) : -1;
    }

    public void setRemovalMode(int removalMode) {
        this.removalMode = removalMode;
    }

    public void setDragStartMode(int dragStartMode) {
        this.dragStartMode = dragStartMode;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    /**
     * Off by default; both swipe removal and tap removal require it.
     */
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }
}
