/*
 * Builds a home page from three separate network requests: adverts fill an auto-rotating ViewPager
 * with a dot indicator and a caption, four service entries fill text views that open WebActivity
 * when tapped, and a skill list fills a ListView whose rows open ExpertIntroductionActivity.
 * findViewById has to run before the requests are sent, because their callbacks write into the
 * views it binds. A Handler turns the carousel by re-posting message 0 to itself every three
 * seconds. Its queue is cleared when a view is created and when the fragment is destroyed.
 * prevousPosition connects the page listener to the dots, holding the index of the dot that is
 * currently enabled.
 */
package cad.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cad.common.activity.WebActivity;
import cad.common.base.BaseFragment;
import cad.common.model.AdvModel;
import cad.common.model.ExpertModel;
import cad.common.model.IndexskillModel;
import cad.common.model.ServicesModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ListViewHeightUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.activity.ExpertIntroductionActivity;
import cad.home.adapter.AdvertisementPagerAdapter;
import cad.home.adapter.ExpertListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

/**
 * 首页
 */
public class ExpertHomePageFragment extends BaseFragment implements View.OnClickListener {

    private ScrollView scrollView;
    private ViewPager advertisement_viewpager;           //广告view
    private LinearLayout linear_point_group;            //小圆点the dot for advertising
    private TextView tv_title, tv_author, tv_position;   // data of view pager
    private TextView tv_service1, tv_service2, tv_service3, tv_service4;  //用户服务
    private ListView listView;
    private ServicesModel mServicesModel;
    private ExpertListAdapter mExpertListAdapter;
    private List<ExpertModel> data;                 //数据
    private List<AdvModel.AdvBean> advList;        //广告list
    private AdvertisementPagerAdapter adapter;  //广告适配器
    /**
     * 小圆点显示的位置
     */
    private int prevousPosition = 0;

    /**
     * 广告轮播
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int currentItem = advertisement_viewpager.getCurrentItem();//获取当前的位置
                    // Wraps from the last advert back to the first. With 4 adverts on item 3,
                    // currentItem becomes -1 and the pager moves to 0. Otherwise, for example on
                    // item 1, it moves to 2. Only initAdvertisement starts this message, and only
                    // when advList holds at least one entry.
                    if (currentItem == advList.size() - 1) {
                        //如果已经划倒了最后一页，就返回到第一页
                        currentItem = -1;
                    }
                    //设置当前位置为下一个显示位置
                    advertisement_viewpager.setCurrentItem(currentItem + 1);
                    //继续给handler发消息，3秒后移动到下一页
                    mHandler.sendEmptyMessageDelayed(0, 1000 * 3);
                    break;
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any carousel message still pending before the view is inflated again, so a
        // rebuilt view does not run a second chain of three-second posts alongside an earlier one.
        mHandler.removeCallbacksAndMessages(null);
        return inflater.inflate(R.layout.fragment_expert_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViewById(view);
        //获取广告
        VolleyRequest.getInstance(getContext()).getStringRequest(UrlUtil.ADV + "?advposition=2", new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // Adverts, services and skills are fetched independently and may complete in any
                // order. Each callback only touches the views and fields it owns. Errors are
                // ignored, so that section stays empty. An answer after the fragment has left its
                // activity builds nothing and starts no carousel.
                if (!isAdded()) return;
                // advList is shared with the handler and the page listener, which both index into
                // it by pager position.
                AdvModel mAdvModel = GsonUtil.getInstance().fromJson(response, AdvModel.class);
                advList = mAdvModel.data;
                // With no advert there is nothing to show or turn, so the carousel is not built.
                if (advList.size() > 0) initAdvertisement();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });

        //获取用户服务数据
        VolleyRequest.getInstance(getContext()).getStringRequest(UrlUtil.SERS, new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // Keeping mServicesModel is what lets onClick act later. The four views are filled
                // from entries 0 to 3 in order, so the response needs at least four entries.
                mServicesModel = GsonUtil.getInstance().fromJson(response, ServicesModel.class);
                tv_service1.setText(mServicesModel.data.get(0).title);
                tv_service2.setText(mServicesModel.data.get(1).title);
                tv_service3.setText(mServicesModel.data.get(2).title);
                tv_service4.setText(mServicesModel.data.get(3).title);
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });

        //获取行业技能
        VolleyRequest.getInstance(getContext()).getStringRequest(UrlUtil.INDEX_SKILL, new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded()) return;
                // The data field is kept because the row click listener in initView indexes into
                // this same list by row position.
                IndexskillModel mIndexskillModel = GsonUtil.getInstance().fromJson(response, IndexskillModel.class);
                data = mIndexskillModel.data;
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    private void findViewById(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // The scroll is posted rather than done at once, so it runs after layout and the
        // ScrollView starts at its top.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);  //改变滚动条的位置
            }
        });
        advertisement_viewpager = (ViewPager) view.findViewById(R.id.advertisement_viewpager);
        linear_point_group = (LinearLayout) view.findViewById(R.id.linear_point_group);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_author = (TextView) view.findViewById(R.id.tv_author);
        tv_position = (TextView) view.findViewById(R.id.tv_position);
        tv_service1 = (TextView) view.findViewById(R.id.tv_service1);
        tv_service1.setOnClickListener(this);
        tv_service2 = (TextView) view.findViewById(R.id.tv_service2);
        tv_service2.setOnClickListener(this);
        tv_service3 = (TextView) view.findViewById(R.id.tv_service3);
        tv_service3.setOnClickListener(this);
        tv_service4 = (TextView) view.findViewById(R.id.tv_service4);
        tv_service4.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.listView);
    }

    private void initView() {
        mExpertListAdapter = new ExpertListAdapter(getActivity(), data);
        listView.setAdapter(mExpertListAdapter);
        ListViewHeightUtil.setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ExpertIntroductionActivity.class);
                intent.putExtra("experts_id", data.get(position).experts_id);
                startActivity(intent);
            }
        });
        // Scrolls back to the top again after the list has been filled, because the new rows
        // change the content height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);  //改变滚动条的位置
            }
        });
    }

    /**
     * Sets the pager adapter, shows the caption of advert 0, listens for page changes, adds one
     * dot per advert, and then schedules the first automatic turn.
     */
    private void initAdvertisement() {
        adapter = new AdvertisementPagerAdapter(getActivity(), advList);
        advertisement_viewpager.setAdapter(adapter);
        tv_title.setText(advList.get(0).experts.title);
        tv_author.setText(advList.get(0).experts.name);
        tv_position.setText(advList.get(0).experts.nickname);
        //设置page改变监听
        advertisement_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switches the indicator from the old dot to the new one and updates the caption.
                // Moving from page 2 to page 3 disables dot 2, stores 3 in prevousPosition,
                // enables dot 3 and shows advert 3's title, name and nickname.
                linear_point_group.getChildAt(prevousPosition).setEnabled(false);
                prevousPosition = position;
                linear_point_group.getChildAt(position).setEnabled(true);
                tv_title.setText(advList.get(position).experts.title);
                tv_author.setText(advList.get(position).experts.name);
                tv_position.setText(advList.get(position).experts.nickname);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each dot gets an 18 by 18 pixel layout. Every dot after the first gets a left margin of
        // 10 and starts disabled, so dot 0 is the only enabled one, matching pager item 0.
        for (int i = 0; i < advList.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18, 18);
            ImageView point = new ImageView(getActivity());
            if (i != 0) {
                //设置圆点的间距
                params.leftMargin = 10;
                point.setEnabled(false);
            }
            point.setLayoutParams(params);
            point.setImageResource(R.drawable.point_bg);
            linear_point_group.addView(point);
        }

        //默认选中第0个
        if (prevousPosition != 0) {
            linear_point_group.getChildAt(0).setEnabled(false);
        }
        // The first turn comes after 3000 ms. From then on the handler re-posts itself with the
        // same delay.
        mHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    public void onClick(View v) {
        // Each service view opens WebActivity with the title and link from the matching entry, 0
        // to 3. A tap before the services response has arrived does nothing.
        if (mServicesModel == null) return;
        switch (v.getId()) {
            case R.id.tv_service1:
                Intent intent1 = new Intent(getActivity(), WebActivity.class);
                intent1.putExtra("title", mServicesModel.data.get(0).title);
                intent1.putExtra("url", mServicesModel.data.get(0).link);
                getActivity().startActivity(intent1);
                break;
            case R.id.tv_service2:
                Intent intent2 = new Intent(getActivity(), WebActivity.class);
                intent2.putExtra("title", mServicesModel.data.get(1).title);
                intent2.putExtra("url", mServicesModel.data.get(1).link);
                getActivity().startActivity(intent2);
                break;
            case R.id.tv_service3:
                Intent intent3 = new Intent(getActivity(), WebActivity.class);
                intent3.putExtra("title", mServicesModel.data.get(2).title);
                intent3.putExtra("url", mServicesModel.data.get(2).link);
                getActivity().startActivity(intent3);
                break;
            case R.id.tv_service4:
                Intent intent4 = new Intent(getActivity(), WebActivity.class);
                intent4.putExtra("title", mServicesModel.data.get(3).title);
                intent4.putExtra("url", mServicesModel.data.get(3).link);
                getActivity().startActivity(intent4);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending carousel messages so the handler stops turning the pager once the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
