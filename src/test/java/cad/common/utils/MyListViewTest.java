/*
 * Tests the pull-to-refresh list MyListView by feeding it touch events directly. Dragging down
 * past the header must ask the listener to refresh, and dragging up past the footer must ask it to
 * load more, once each. Drags made while both are turned off must leave no state that makes a
 * later tap count. The header and footer heights are read from private fields by reflection, so
 * drag distances scale with the measured layout.
 */
package cad.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyListViewTest {

    /**
     * The counters sit in one-element arrays so the anonymous listener can bump them; they are
     * instance fields, so each test starts at zero.
     */
    private final int[] refreshed = new int[1];
    private final int[] loaded = new int[1];

    private static void touch(MyListView list, int action, float y) {
        // Down time and event time are both the current uptime, and x stays at 10 because only y
        // matters to the drag.
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /** A finger put down at 500, moved by dy and lifted. */
    private static void drag(MyListView list, int dy) {
        touch(list, MotionEvent.ACTION_DOWN, 500);
        // The halfway move passes the list through a middle position, as a real finger would,
        // before the final one.
        touch(list, MotionEvent.ACTION_MOVE, 500 + dy / 2);
        touch(list, MotionEvent.ACTION_MOVE, 500 + dy);
        touch(list, MotionEvent.ACTION_UP, 500 + dy);
    }

    private static int height(MyListView list, String name) throws Exception {
        Field field = MyListView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(list);
    }

    private MyListView list() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MyListView list = new MyListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        activity.setContentView(list);
        // Idling the main looper lets layout run, so the header and footer heights are measured
        // before the test reads them.
        ShadowLooper.idleMainLooper();
        list.setOnRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void setOnRefreshXia() {
                refreshed[0]++;
            }

            @Override
            public void setOnLoadShang() {
                loaded[0]++;
            }
        });
        return list;
    }

    @Test
    public void releasingWhereTheHeaderOrFooterSaysReleaseRefreshesOrLoads() throws Exception {
        MyListView list = list();
        // Drags are sized from these heights: with a 60-pixel header the finger goes from 500 to
        // 545, then 590, which must leave the header in its release state.
        int head = height(list, "measuredHeadHeight");
        int foot = height(list, "measuredFootHeight");

        touch(list, MotionEvent.ACTION_DOWN, 500);
        touch(list, MotionEvent.ACTION_MOVE, 500 + head * 3 / 4);
        touch(list, MotionEvent.ACTION_MOVE, 500 + head * 3 / 2);
        assertEquals("松开立即刷新", ((TextView) list.findViewById(R.id.textView)).getText().toString());
        touch(list, MotionEvent.ACTION_UP, 500 + head * 3 / 2);
        assertEquals(1, refreshed[0]);

        touch(list, MotionEvent.ACTION_DOWN, 500);
        // The same path upward uses the footer height, so y goes below 500.
        touch(list, MotionEvent.ACTION_MOVE, 500 - foot * 3 / 4);
        touch(list, MotionEvent.ACTION_MOVE, 500 - foot * 3 / 2);
        assertEquals("松开加载更多", ((TextView) list.findViewById(R.id.tvFoot)).getText().toString());
        touch(list, MotionEvent.ACTION_UP, 500 - foot * 3 / 2);
        assertEquals(1, loaded[0]);

        // a long drag that did not count leaves nothing behind for a later tap
        list.isCanRefresh(false);
        list.isCanLoadMore(false);
        drag(list, head * 5);
        drag(list, -foot * 5);
        // Refresh and load are turned back on before the tap, so any state left by the long drags
        // would fire now and change the counts.
        list.isCanRefresh(true);
        list.isCanLoadMore(true);
        touch(list, MotionEvent.ACTION_DOWN, 500);
        touch(list, MotionEvent.ACTION_UP, 500);
        assertEquals(1, refreshed[0]);
        assertEquals(1, loaded[0]);
    }
}
