/*
 * Login screen that shows two login fragments, account-password and phone verification, in a
 * NoScrollViewPager tied to a TabLayout, with a right-hand title link to RegisterActivity. On
 * creation it fetches advertisements and, on success, runs the same 3-second carousel as the
 * password screen, with the handler posting to itself and prevousPosition tracking the enabled
 * dot. mEMLogin signs into the chat client with the phone number stored in the "user" preferences
 * and, on success, loads groups and conversations and replaces this screen with MainActivity.
 * getParams_2 builds login parameters from the same stored values. onDestroy removes pending
 * carousel messages.
 */
package cad.begin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cad.begin.adapter.LoginPageAdapter;
import cad.begin.fragment.AccountPasswordLoginFragment;
import cad.begin.fragment.MobileAuthenticationLoginFragment;
import cad.common.activity.MainActivity;
import cad.common.base.BaseActivity;
import cad.common.model.AdvModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.NoScrollViewPager;
import cad.home.adapter.AdvertisementPagerAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 登录
 */
public class LoginActivity extends BaseActivity{

    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private List<Fragment> list;
    private LoginPageAdapter adapter;
    private ViewPager advertisement_viewpager;
    private LinearLayout linear_point_group;
    private AdvertisementPagerAdapter pagerAdapter;
    /**
     * The "user" preferences file, opened once in findViewById; mEMLogin and getParams_2 read the
     * same file by name.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById();
        initView();

        /** 获取轮播 */
        Map<String, String> map = new HashMap<>();
        // The ad position goes in the query string; the isDestroyed check below keeps a late
        // response from building the carousel on a finished screen.
        VolleyRequest.getInstance(this).getStringRequest(UrlUtil.ADV + "?advposition=1", map, new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // After onDestroy the carousel must not start its loop again.
                if (isDestroyed()) return;
                AdvModel mAdvModel = GsonUtil.getInstance().fromJson(response, AdvModel.class);
                advList = mAdvModel.data;

                initAdvertisement();
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });
        /** 获取轮播 */
    }

    private void mEMLogin() {
        // The username is the stored user_phone, or an empty string when that key is absent.
        EMClient.getInstance().login(
                getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", ""),
                "123456",
                new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        // Groups and conversations are loaded before MainActivity opens; finish()
                        // removes this screen, so Back does not return to login.
                        EMClient.getInstance().groupManager().loadAllGroups();
                        EMClient.getInstance().chatManager().loadAllConversations();
                        Intent mIntent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(mIntent);
                        finish();
                        Log.d("ChatLogin", "登录聊天服务器成功！");
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        // On failure the screen stays open and only a toast and a log line report
                        // it.
                        ToastUtils.showShortToastSafe(LoginActivity.this, "登录聊天服务器失败");
                        Log.d("ChatLogin", "登录聊天服务器失败---" + code + "---" + message);
                    }
                }
        );
    }

    /**
     * Missing preference keys become empty strings; login_status is always "1".
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", ""));
        map.put("password", getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_password", ""));
        map.put("login_status", "1");
        return map;
    }

    private void findViewById() {
        mSharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        tv_left.setVisibility(View.VISIBLE);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is not finished, so Back from registration returns here.
                Intent mIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(mIntent);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);

        advertisement_viewpager = (ViewPager) findViewById(R.id.advertisement_viewpager);
        linear_point_group = (LinearLayout) findViewById(R.id.linear_point_group);
    }

    private void initView() {
        list = new ArrayList<>();
        // List order sets page and tab order: index 0 is account-password, index 1 is phone
        // verification.
        list.add(new AccountPasswordLoginFragment());
        list.add(new MobileAuthenticationLoginFragment());

        adapter = new LoginPageAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
        // Builds the tabs from the adapter's pages and keeps tab and page selection in sync.
        tabLayout.setupWithViewPager(viewPager);
    }

    //************************************ 广告位：START ************************************
    private List<AdvModel.AdvBean> advList;
    /**
     * Message 0 advances the carousel and reposts itself every 3000 ms until onDestroy removes the
     * messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //指定广告栏的位置，然后进行滑动
                    int currentItem = advertisement_viewpager.getCurrentItem();

                    //如果当前的条目为集合的最后一条，下一条就是第的一条
                    if (currentItem == advList.size() - 1) {
                        // With 3 ads, item 2 is the last one, so -1 + 1 brings the pager back to
                        // page 0.
                        currentItem = -1;
                    }
                    //viewpager设置当前item，加1的原因是为了实现推移运动
                    advertisement_viewpager.setCurrentItem(currentItem + 1);
                    mHandler.sendEmptyMessageDelayed(0, 3000);
                    break;
            }
        }
    };

    /**
     * Index of the dot currently enabled; it starts at 0 because the dot loop leaves only the
     * first dot enabled.
     */
    private int prevousPosition = 0;
    /**
     * Runs only after advList has been set by the ad request's success callback; dot indices line
     * up with page indices because one dot is added per ad.
     */
    private void initAdvertisement() {
        pagerAdapter = new AdvertisementPagerAdapter(this, advList);
        advertisement_viewpager.setAdapter(pagerAdapter);
        advertisement_viewpager.setCurrentItem(0);
        advertisement_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                linear_point_group.getChildAt(prevousPosition).setEnabled(false);
                prevousPosition = position;
                linear_point_group.getChildAt(position).setEnabled(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        //2.2 根据图片的数量动态添加指示点
        for (int i = 0; i < advList.size(); i++) {
            //得到布局参数对象
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18, 18);
            ImageView point = new ImageView(this);

            //第一个条目不需要设置间距
            if (i != 0) {
                // 10-pixel gap before every dot but the first; each dot is 18 by 18 pixels.
                params.leftMargin = 10;
                //非当前条目的指示点设为未选中
                point.setEnabled(false);
            }
            point.setLayoutParams(params);
            point.setImageResource(R.drawable.point_bg);

            linear_point_group.addView(point);
        }

        //设置延时的时长，发哦是那种信息
        mHandler.sendEmptyMessageDelayed(0, 3000);
    }
    //************************************ 广告位：END ************************************

    @Override
    protected void onDestroy() {
        // Clearing the handler stops the self-posting loop from touching the pager after the
        // screen is destroyed.
        super.onDestroy();
        //清除消息和回调
        mHandler.removeCallbacksAndMessages(null);
    }
}
