/*
 * Turns horizontal drags on SwipeItemLayout rows into swipe-to-reveal, while vertical drags keep
 * scrolling the list. On ACTION_DOWN, dispatchTouchEvent records the start point, the touched row
 * and its scroll offset, and closes any other open row. Once the motion is judged horizontal,
 * onInterceptTouchEvent takes the gesture from a child, or onTouchEvent cancels the list's own
 * press state, and the row follows the finger. On release the row snaps open if it was dragged
 * past half the menu width, and closed otherwise.
 */
package cad.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 支持左滑露出菜单的 ListView，行视图需为 SwipeItemLayout。
 * 水平滑动超过一半菜单宽度时松手展开，否则收起；同一时间只展开一行，按下其他行时收起已展开的行。
 */
public class SwipeListView extends ListView {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The row's scroll x at ACTION_DOWN, so dragging a row that is already open continues from its
     * open offset.
     */
    private int mStartScrollX;
    /**
     * True from the moment a move is judged horizontal until UP or CANCEL; reset on every DOWN.
     */
    private boolean mSwiping;
    /**
     * The row under the down point, if it is a SwipeItemLayout; cleared once the gesture turns
     * vertical.
     */
    private SwipeItemLayout mTouchItem;
    /**
     * The row left open by the last release; only rows opened here are recorded, and each new DOWN
     * elsewhere closes it.
     */
    private SwipeItemLayout mOpenItem;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Handled in dispatch because a DOWN consumed by a clickable child never reaches this
        // list's onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            int position = pointToPosition((int) mDownX, (int) mDownY);
            // pointToPosition returns an adapter position; subtracting the first visible position
            // turns it into a child index.
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mTouchItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
            // Touching the row that is already open leaves it open, so it can be dragged shut.
            if (mOpenItem != null && mOpenItem != mTouchItem) {
                mOpenItem.close();
                mOpenItem = null;
            }
            if (mTouchItem != null) {
                mStartScrollX = mTouchItem.getScrollX();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 行内有可点击控件时，事件先到子控件，这里发现是水平滑动就拦截下来
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            mSwiping = true;
            // Returning true makes the child receive CANCEL, and the rest of the gesture arrives
            // at onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && isHorizontalSwipe(ev)) {
                    mSwiping = true;
                    // 取消 ListView 自身的按下 / 点击状态
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // A copy of the event with CANCEL goes to ListView so it drops its pressed row
                    // and pending click; the copy is recycled afterwards.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // A finger moving left increases the scroll; e.g. start scroll 0, down x 300,
                    // current x 220 gives swipeTo(80).
                    mTouchItem.swipeTo((int) (mStartScrollX + mDownX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // With a 160 px menu, releasing at scroll 90 opens the row and records it,
                    // while releasing at 70 closes it.
                    if (mTouchItem.getScrollX() > mTouchItem.getMenuWidth() / 2) {
                        mTouchItem.open();
                        mOpenItem = mTouchItem;
                    } else {
                        mTouchItem.close();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        if (mTouchItem == null) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // A vertical move past the slop that is at least as large as dx drops the row for the rest
        // of this gesture, so later moves return false even if they turn horizontal.
        if (dy > mTouchSlop && dy >= dx) {
            // 已经开始上下滚动，本次手势不再左滑
            mTouchItem = null;
            return false;
        }
        // A horizontal swipe needs dx beyond the touch slop; e.g. slop 16, dx 20, dy 5 returns
        // true.
        return dx > mTouchSlop;
    }
}
