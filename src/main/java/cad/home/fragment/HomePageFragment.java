/*
 * Runs the home screen: the title bar shows a company name from the "user" preferences, an ad
 * carousel is filled from the network, and two tabs switch between MyProjectFragment and
 * ParticipatingProjectFragment inside R.id.content_layout. The tab fragments are added lazily
 * through the activity's support fragment manager and then hidden or shown, and setTabSelection
 * needs fragmentManager to be set first, which onStart does on the first start. Each later
 * onStart, and each onActivityResult, removes both tab fragments and re-adds a fresh "my projects"
 * fragment. The carousel keeps one dot per ad in step with the page through prevousPosition, and
 * mHandler advances it every 3000 ms until onDestroy clears its messages.
 */
package cad.home.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cad.common.base.BaseFragment;
import cad.common.model.AdvModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.activity.ExpertSupportActivity;
import cad.home.adapter.AdvertisementPagerAdapter;
import cad.my.activity.ExpansionActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

/**
 * 首页的fragment(还有我参与那部分)
 */
public class HomePageFragment extends BaseFragment implements View.OnClickListener {

    private ViewPager advertisement_viewpager;
    private LinearLayout linear_point_group;
    private TextView tv_my_project, tv_participating_project;
    private FragmentManager fragmentManager;
    private AdvertisementPagerAdapter adapter;
    private TextView tv_center;//模拟标题栏中间的信息
    /**
     * Indicator views under the two tabs: resetView hides both, and setTabSelection makes only the
     * selected tab's view visible.
     */
    private View my_project_xian, participating_project_xian;
    /**
     * Set from the ad response. Its size sets how many dots are created and the last index at
     * which mHandler wraps back to page 0.
     */
    private List<AdvModel.AdvBean> advList;
    // 我的项目和我参与的项目界面对象
    private MyProjectFragment myProjectFragment;
    /**
     * A null field means that tab has no fragment in the manager. Both are nulled after removal so
     * the next setTabSelection adds a new instance instead of showing the removed one.
     */
    private ParticipatingProjectFragment participatingProjectFragment;
    //记住上个页面的索引
    private int prevousPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be looked up before the request, because the success callback fills
        // advertisement_viewpager and linear_point_group.
        findViewById(view);
        // Loads the ads for advposition=1. The carousel is built only when this request succeeds
        // while the fragment is still in its activity. On failure the pager stays empty and
        // auto-scroll never starts.
        VolleyRequest.getInstance(getContext()).getStringRequest(UrlUtil.ADV + "?advposition=1", new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the fragment is detached. initAdvertisement needs
                // getActivity() for the adapter and the dot ImageViews, so it is skipped then.
                if (!isAdded()) return;
                AdvModel mAdvModel = GsonUtil.getInstance().fromJson(response, AdvModel.class);
                advList = mAdvModel.data;
                initAdvertisement();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // fragmentManager is null only on the first start of this instance. On later starts both
        // tab fragments are removed and "my projects" is recreated, so its onViewCreated request
        // runs again and reloads the list.
        if(fragmentManager ==null) {
            initView();
        }else{
            // 要将之前的两个fragment全部移除掉再显示我的项目
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (myProjectFragment != null) {
                transaction.remove(myProjectFragment);
            }
            if (participatingProjectFragment != null) {
                transaction.remove(participatingProjectFragment);
            }
            // The removals are committed in their own transaction, and the fields are nulled
            // before setTabSelection, so that call takes the add branch with a new instance.
            transaction.commit();
            myProjectFragment = null;
            participatingProjectFragment = null;
            setTabSelection(0);
        }
    }

    /**
     * Besides looking up views, this sets up the title bar: a left icon, a right "扩容" text that
     * opens ExpansionActivity through onClick, and the centre company name.
     */
    private void findViewById(View view){
        ImageView image_left = (ImageView) view.findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setImageResource(R.mipmap.home_icon);
        TextView tv_right = (TextView) view.findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("扩容");
        tv_right.setOnClickListener(this);
        tv_center = (TextView) view.findViewById(R.id.tv_center);
        tv_center.setVisibility(View.VISIBLE);
        // Reads the "user_commany" key from the private "user" preferences and shows an empty
        // title if the key is absent.
        tv_center.setText(getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE).getString("user_commany",""));
        advertisement_viewpager = (ViewPager) view.findViewById(R.id.advertisement_viewpager);
        linear_point_group = (LinearLayout) view.findViewById(R.id.linear_point_group);
        tv_my_project = (TextView) view.findViewById(R.id.tv_my_project);
        tv_my_project.setOnClickListener(this);
        tv_participating_project = (TextView) view.findViewById(R.id.tv_participating_project);
        tv_participating_project.setOnClickListener(this);
        my_project_xian = view.findViewById(R.id.my_project_xian);
        participating_project_xian = view.findViewById(R.id.participating_project_xian);

        TextView tv_expert_support = (TextView) view.findViewById(R.id.tv_expert_support);
        tv_expert_support.setOnClickListener(this);
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // The activity's manager owns the tab fragments, so they outlive this fragment's view
        // unless they are removed explicitly, as onStart and onActivityResult do.
        fragmentManager = getActivity().getSupportFragmentManager();
        setTabSelection(0);
    }

    /**
     * 设置广告轮播
     */
    private void initAdvertisement() {
        // Called only from the successful ad request, after advList has been set.
        adapter = new AdvertisementPagerAdapter(getActivity(), advList);
        advertisement_viewpager.setAdapter(adapter);
        advertisement_viewpager.setCurrentItem(0);
        advertisement_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Disables the previous page's dot and enables the new one. For example, swiping
                // from page 0 to page 1 disables child 0 and enables child 1. This relies on the
                // dot group holding exactly one child per ad.
                linear_point_group.getChildAt(prevousPosition).setEnabled(false);
                prevousPosition = position;
                linear_point_group.getChildAt(position).setEnabled(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // One 18x18 pixel dot per ad. Only the first dot starts enabled, to match page 0, and
        // every later dot gets a 10 pixel left margin.
        for(int i = 0; i< advList.size(); i++){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18,18);//配置点
            ImageView point = new ImageView(getActivity());
            if (i!=0){
                params.leftMargin = 10;
                point.setEnabled(false);
            }
            point.setLayoutParams(params);
            point.setImageResource(R.drawable.point_bg);
            linear_point_group.addView(point);
        }
        // Starts the auto-scroll loop that mHandler keeps rescheduling.
        mHandler.sendEmptyMessageDelayed(0,3000);
    }

    /**
     * 设置自动轮播
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    int currentItem = advertisement_viewpager.getCurrentItem();
                    // Wraps from the last page to the first. With 3 ads and current item 2,
                    // currentItem becomes -1, so setCurrentItem(0) runs. From item 0 it goes to
                    // item 1.
                    if (currentItem==advList.size()-1){
                        currentItem = -1;
                    }
                    advertisement_viewpager.setCurrentItem(currentItem + 1);
                    // Each message schedules the next one, so scrolling continues every 3 seconds
                    // until onDestroy removes the pending message.
                    mHandler.sendEmptyMessageDelayed(0,3000);
                    break;
            }
        }
    };


    /**
     * 响应点击事件
     */
    @Override
    public void onClick(View view) {
        // Handles the two tab labels, the expert-support entry, and the right title-bar text
        // registered in findViewById.
        switch (view.getId()){
            case R.id.tv_my_project://我的项目
            setTabSelection(0);
                break;
            case R.id.tv_participating_project://我参与的项目
            setTabSelection(1);
                break;
            case R.id.tv_expert_support:
                Intent intent = new Intent(getActivity(), ExpertSupportActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_right:
                Intent intent1 = new Intent(getActivity(), ExpansionActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * 清除掉所有的选中状态
     */
    private void resetView(){
        // Puts both tabs into the unselected look so setTabSelection only has to highlight the
        // chosen one.
        tv_my_project.setTextColor(Color.parseColor("#444444"));
        my_project_xian.setVisibility(View.INVISIBLE);
        tv_participating_project.setTextColor(Color.parseColor("#444444"));
        participating_project_xian.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏掉所有的Fragment
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction){
        // Only fragments already added can be hidden; a null one has not been created yet.
        if(myProjectFragment!=null){
            transaction.hide(myProjectFragment);
        }
        if(participatingProjectFragment!=null){
            transaction.hide(participatingProjectFragment);
        }
    }

    /**
     *
     * @param index 根据标签的下标来判断点击的是哪个标签
     */
    private void setTabSelection(int index){
        // All steps happen in one transaction: reset the tab styles, hide every existing fragment,
        // then add or show the chosen one. The first time index 1 is chosen,
        // ParticipatingProjectFragment is created and added; after that it is only shown. An index
        // other than 0 or 1 leaves both tabs unselected and both fragments hidden.
        resetView();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index){
            case 0:
                tv_my_project.setTextColor(Color.parseColor("#449CFF"));
                my_project_xian.setVisibility(View.VISIBLE);
                if(myProjectFragment ==null){
                    myProjectFragment =new MyProjectFragment();
                    transaction.add(R.id.content_layout, myProjectFragment);
                }else{
                    transaction.show(myProjectFragment);
                }
                break;
            case 1:
                tv_participating_project.setTextColor(Color.parseColor("#449CFF"));
                participating_project_xian.setVisibility(View.VISIBLE);
                if(participatingProjectFragment ==null){
                    participatingProjectFragment = new ParticipatingProjectFragment();
                    transaction.add(R.id.content_layout,participatingProjectFragment);
                }else{
                    transaction.show(participatingProjectFragment);
                }
                break;
        }
        // Requires fragmentManager to be non-null, so initView must have run before any tab click
        // or reset.
        transaction.commit();
    }

    /**
     * 当界面销毁的时候停止轮播
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message, stopping the carousel loop so it no longer
        // touches the pager after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 要将之前的两个fragment全部移除掉再显示我的项目
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(myProjectFragment!=null){
            transaction.remove(myProjectFragment);
        }
        if(participatingProjectFragment!=null){
            transaction.remove(participatingProjectFragment);
        }
        transaction.commit();
        myProjectFragment = null;
        participatingProjectFragment = null;
        setTabSelection(0);

        // Re-reads the stored company name so the title matches the current preference value.
        tv_center.setText(getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE).getString("user_commany",""));

    }
}
