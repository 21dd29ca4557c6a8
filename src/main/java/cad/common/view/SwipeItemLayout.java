/*
 * Holds a content view and a menu view side by side and reveals the menu by scrolling this group's
 * own content horizontally, without moving the children. The scroll x is the revealed menu width:
 * 0 when closed, the menu width when fully open. swipeTo sets it at once so it can follow a
 * finger, while open and close animate it through one of two Scrollers that computeScroll steps
 * each frame.
 */
package cad.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 可左滑的列表行：contentView 占满整行，menuView（如"删除"）排在它右侧，向左滑动时露出。
 * 滑动手势由 SwipeListView 处理，这里只负责布局和滚动位置。
 */
public class SwipeItemLayout extends ViewGroup {

    private final View mContentView;
    private final View mMenuView;
    private final Scroller mOpenScroller;
    private final Scroller mCloseScroller;
    /**
     * The scroller that computeScroll currently follows; null until the first open or close.
     */
    private Scroller mScroller;

    /**
     * @param closeInterpolator 关闭动画插值器，可为 null
     * @param openInterpolator  打开动画插值器，可为 null
     */
    public SwipeItemLayout(View contentView, View menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenuView = menuView;
        mCloseScroller = new Scroller(getContext(), closeInterpolator);
        mOpenScroller = new Scroller(getContext(), openInterpolator);
        addView(contentView);
        addView(menuView);
    }

    public int getMenuWidth() {
        // Uses the measured width, so it is only meaningful after a measure pass; before that it
        // is 0 and swipeTo clamps every value to 0.
        return mMenuView.getMeasuredWidth();
    }

    /**
     * 跟随手指滑动，x 为露出菜单的宽度。
     */
    public void swipeTo(int x) {
        // Clamps to [0, menu width]; with a 160 px menu, x = 200 scrolls to 160 and x = -20
        // scrolls to 0.
        scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
    }

    public void open() {
        smoothScrollTo(mOpenScroller, getMenuWidth());
    }

    public void close() {
        smoothScrollTo(mCloseScroller, 0);
    }

    private void smoothScrollTo(Scroller scroller, int x) {
        // Both scrollers are stopped first, so a close started mid-open does not compete with the
        // running animation; computeScroll then follows only the new one.
        mOpenScroller.forceFinished(true);
        mCloseScroller.forceFinished(true);
        mScroller = scroller;
        // Starts from the current scroll position and always runs 250 ms, however far it has to
        // travel.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation ends, which stops the
        // postInvalidate loop.
        if (mScroller != null && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content gets the parent's specs so it fills the row; the menu is then measured at
        // its natural width but forced to the content's height.
        mContentView.measure(widthMeasureSpec, heightMeasureSpec);
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        mContentView.layout(0, 0, width, height);
        // The menu sits just past the content's right edge, so at scroll 0 it lies outside the
        // visible area.
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
    }
}
