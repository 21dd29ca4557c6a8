/*
 * Adds a pull-down refresh header and a pull-up load footer to a ListView, both hidden by negative
 * padding equal to their measured height. onTouchEvent measures the drag from ACTION_DOWN,
 * reshapes that padding on each move, and on ACTION_UP either pins a view open and calls the
 * OnRefreshListener, or collapses it. The caller must then call RefreshComplete/RefreshFail or
 * LoadComplete/LoadFail; these show the result and post a delayed Handler message that hides the
 * view again. isCanRefresh and isCanLoadMore gate each direction.
 */
package cad.common.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

public class MyListView extends ListView {
    private View headView;
    private ImageView imageHead;
    private AnimationDrawable animationDrawableHead;
    private AnimationDrawable animationDrawableFoot;
    private TextView textHead;
    private TextView textReFreshTime;
    private TextView tvFoot;
    private TextView textLoadTime;
    /**
     * Reset on ACTION_DOWN, set on every ACTION_MOVE and read on ACTION_UP, so the release decision
     * uses the last move's values.
     */
    private int padingTop;
    private int padingBottom;
    private View footView;
    private ImageView imageFoot;
    private int measuredHeadHeight;
    /**
     * Y of the latest ACTION_DOWN; every move is measured against it.
     */
    private int downY;
    private int measuredFootHeight;
    private OnRefreshListener listener;
    private boolean isCanRefresh = true;
    private boolean isCanLoadMore = true;


    /**
     * True only until the first ACTION_MOVE this view ever handles; nothing sets it back.
     */
    private boolean isFisrt = true;


    public MyListView(Context context) {
        super(context);
        initView(context);
    }


    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Built during construction, so it uses that thread's looper; what 0 collapses the header and
     * 1 the footer, posted 1000 ms after a result.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    headView.setPadding(0, -measuredHeadHeight, 0, 0);
                    break;
                case 1:
                    footView.setPadding(0, 0, 0, -measuredFootHeight);
                    break;
            }
        }
    };


    /**
     * Must run in every constructor, because onTouchEvent and the result methods use these views
     * and heights. measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural
     * height.
     */
    private void initView(Context context) {
        //  下拉刷新
        headView = LayoutInflater.from(context).inflate(R.layout.listview_head, null);
        imageHead = (ImageView) headView.findViewById(R.id.image);
        textHead = (TextView) headView.findViewById(R.id.textView);
        textReFreshTime = (TextView) headView.findViewById(R.id.textReFreshTime);
        //   测量
        headView.measure(0, 0);
        //    获取测量高度
        measuredHeadHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -measuredHeadHeight, 0, 0);
        this.addHeaderView(headView);

        //   上拉加载
        footView = LayoutInflater.from(context).inflate(R.layout.listview_foot, null);
        imageFoot = (ImageView) footView.findViewById(R.id.imageFoot);
        textLoadTime = (TextView) footView.findViewById(R.id.textLoadTime);
        tvFoot = (TextView) footView.findViewById(R.id.tvFoot);
        footView.measure(0, 0);
        measuredFootHeight = footView.getMeasuredHeight();
        footView.setPadding(0, 0, 0, -measuredFootHeight);
        this.addFooterView(footView);

    }

    /**
     * Returns true for a null or empty adapter; otherwise it checks the last child. Example: count
     * 10 gives lastItemPosition 9, so positions 8 or 9 go on to the bottom-edge test, and anything
     * lower returns false.
     */
    protected boolean isLastItemVisible() {
        final Adapter adapter = this.getAdapter();

        if (null == adapter || adapter.isEmpty()) {
            return true;
        } else {
            final int lastItemPosition = adapter.getCount() - 1;
            final int lastVisiblePosition = this.getLastVisiblePosition();

            /**
             * This check should really just be: lastVisiblePosition ==
             * adapter.getCount() - 1, but ListView.getLastVisiblePosition and
             * AbsListView.getLast*Child*Position* only return *Partially*
             * Visible states, i.e. getLastVisiblePosition == last visible
             * child, even if it is cut off and not actually completely visible.
             * So, we have to double check that the bottom of the last visible
             * view actually lines up with the clipping bottom of our visible
             * area.
             */
            if (lastVisiblePosition >= lastItemPosition - 1) {
                final int childIndex = lastVisiblePosition - this.getFirstVisiblePosition();
                final int childCount = this.getChildCount();
                // Clamps the index so getChildAt never goes past the last laid-out child.
                int index = Math.min(childIndex, childCount - 1);
                final View lastVisibleChild = this.getChildAt(index);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getBottom() <= this.getBottom();
                }
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //  在ListView的条目中按下手指
                downY = (int) event.getY();
                // A new touch starts with no drag, whatever the last touch left behind.
                padingTop = 0;
                padingBottom = 0;
                break;
            case MotionEvent.ACTION_MOVE:

                // Abbreviated date and time, written to both the header and footer labels on every
                // move.
                String time = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                textReFreshTime.setText(time);
                textLoadTime.setText(time);

                // Holds the raw Y on the very first move and 0 afterwards, so later tests reduce
                // to moveY > 0 for down and moveY < 0 for up.
                int downY2 = 0;
                if (isFisrt) {
                    downY2 = (int) event.getY();
                }
                isFisrt = false;

                //  在条目中移动
                //  移动的Y点
                int moveY = (int) event.getY() - downY;
                // Padding that reveals moveY pixels of the header, e.g. height 100 and drag 160
                // give 60.
                padingTop = moveY + (-measuredHeadHeight);
                //  如果条目向下滑动
                if (moveY > measuredHeadHeight && isCanRefresh && moveY > downY2) {
                    //  执行动画
                    imageHead.setBackgroundResource(R.drawable.anim);
                    // The cast holds only if R.drawable.anim inflates to an AnimationDrawable; the
                    // animation restarts on every move past the threshold.
                    animationDrawableHead = (AnimationDrawable) imageHead.getBackground();
                    animationDrawableHead.start();
                    textHead.setText("松开立即刷新");
                    //    修改条目距离顶部的高度
                    headView.setPadding(0, padingTop / 3, 0, 0);
                } else if (isCanRefresh && moveY > downY2) {
                    // Below the header height the header follows the finger 1:1, e.g. height 100
                    // and drag 40 give padding -60, showing 40 px.
                    textHead.setText("下拉刷新");
                    headView.setPadding(0, padingTop, 0, 0);
                }

                //  如果条目向上滑动
                padingBottom = (-measuredFootHeight) - moveY;
                // padingBottom grows as the finger moves up, e.g. footer 80 and drag -200 give
                // 120, applied as 40 while the first branch holds.
                if (moveY < -measuredFootHeight && isCanLoadMore && moveY < downY2) {
                    imageFoot.setBackgroundResource(R.drawable.anim);
                    animationDrawableFoot = (AnimationDrawable) imageFoot.getBackground();
                    animationDrawableFoot.start();
                    tvFoot.setText("松开加载更多");
                    //    修改条目距离底部的高度
                    footView.setPadding(0, 0, 0, padingBottom / 3);
                } else if (isCanLoadMore && moveY < downY2) {
                    // Upward drag without the first branch: footer padding follows padingBottom
                    // unscaled.
                    tvFoot.setText("上啦加载更多");
                    footView.setPadding(0, 0, 0, padingBottom);
                }
                break;
            // Refresh needs padingTop > 0, i.e. a drag over the header height, where the header
            // says 松开立即刷新 (height 100, drag 160 gives 60 > 0). Load needs padingBottom > 0, i.e.
            // an upward drag over the footer height, where the footer says 松开加载更多. The two
            // cannot both hold, so at most one callback fires per release.
            case MotionEvent.ACTION_UP:
                //   在条目中抬起手指
                //    判断数是否向下移动了足够长度  即判断是否. 显示了头布局.. 和从头布局执行松开刷新..
                if (headView.isShown() && listener != null && padingTop > 0 && isCanRefresh) {
                    //    恢复数据
                    padingTop = 0;
                    textHead.setText("正在刷新");
                    // Positive top padding keeps the header fully open until RefreshComplete or
                    // RefreshFail posts message 0.
                    headView.setPadding(0, measuredHeadHeight, 0, 0);
                    // 将刷新交给用户去处理
                    listener.setOnRefreshXia();
                } else {
                    // No refresh was triggered, so the header collapses at once.
                    headView.setPadding(0, -measuredHeadHeight, 0, 0);
                }
                //   判断数是否向上移动了足够长度  即判断是否 显示了脚布局.. 和从脚布局执行松开加载..
                if (footView.isShown() && listener != null && padingBottom > 0 && isCanLoadMore) {
                    //    恢复数据
                    padingBottom = 0;
                    tvFoot.setText("正在加载更多");
                    // The footer stays open until LoadComplete or LoadFail posts message 1.
                    footView.setPadding(0, 0, 0, measuredFootHeight);
                    // 将加载交给用户去处理
                    listener.setOnLoadShang();
                } else {
                    footView.setPadding(0, 0, 0, -measuredFootHeight);
                }
                break;
        }
        // The event always reaches ListView, so scrolling and item clicks keep working during the
        // gesture.
        return super.onTouchEvent(event);
    }


    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }


    /**
     * animationDrawableHead stays null until a drag passes the threshold, hence the check. It
     * updates views directly, so call it on the UI thread; the header hides one second later.
     */
    public void RefreshComplete() {
        if (animationDrawableHead != null) {
            animationDrawableHead.stop();
        }
        imageHead.setBackgroundResource(R.mipmap.img_complete);
        textHead.setText("刷新完成");
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Same sequence as RefreshComplete, with the failure icon and text.
     */
    public void RefreshFail() {
        if (animationDrawableHead != null) {
            animationDrawableHead.stop();
        }
        imageHead.setBackgroundResource(R.mipmap.img_fail);
        textHead.setText("刷新失败");
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Footer counterpart of RefreshComplete; it posts message 1 so only the footer collapses.
     */
    public void LoadComplete() {
        if (animationDrawableFoot != null) {
            animationDrawableFoot.stop();
        }
        imageFoot.setBackgroundResource(R.mipmap.img_complete);
        tvFoot.setText("加载完成");
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * Same sequence as LoadComplete, with the failure icon and text.
     */
    public void LoadFail() {
        if (animationDrawableFoot != null) {
            animationDrawableFoot.stop();
        }
        imageFoot.setBackgroundResource(R.mipmap.img_fail);
        tvFoot.setText("数据加载失败");
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * true 代表刷新
     */
    public void isCanRefresh(boolean is) {
        // When false, moves leave the header padding untouched and ACTION_UP takes the collapse
        // branch.
        this.isCanRefresh = is;
    }

    /**
     * true 代表加载更多
     */
    public void isCanLoadMore(boolean is) {
        // When false, moves leave the footer padding untouched and ACTION_UP collapses it.
        this.isCanLoadMore = is;
    }

    public boolean ReFreshHeadViewIsShow() {
        // View.isShown checks the visibility of the view and its ancestors, not padding, so a
        // collapsed header can still report true.
        return headView.isShown();
    }

    public boolean LoadFootViewIsShow() {
        return footView.isShown();
    }

    /**
     * setOnRefreshXia fires on a qualifying header release and setOnLoadShang on a footer release;
     * never both for one release.
     */
    public interface OnRefreshListener {
        void setOnRefreshXia();

        void setOnLoadShang();

    }


}
