/*
 * Resets a password: the user enters an 11-digit phone number, requests a verification code and
 * types a new password, and the complete button posts all three to the update-password endpoint
 * and closes the screen on success. Three text watchers feed onChangeBtnAlpha, which only
 * brightens or dims the complete button, while onClick runs its own checks before any request. A
 * successful code request starts a 60-second TimeCount that shows the remaining seconds on the
 * code button and then re-enables it. Unless opened in change-password mode, the screen fetches an
 * advertisement list and runs a carousel driven by mHandler messages every 3 seconds, with
 * indicator dots kept in step through prevousPosition. onDestroy clears pending carousel messages
 * and cancels any running countdown.
 */
package cad.begin.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.AdvModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.adapter.AdvertisementPagerAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 忘记密码 / 修改密码
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ImageView image_left;
    private TextView tv_center;
    private EditText edit_phone;
    private EditText edit_verification_code;
    private EditText edit_password;

    /**
     * True while the password shows as plain text; each tap on image_visibility reads it to pick
     * the other icon and input type, then flips it.
     */
    private boolean isVisibility = false;
    private ImageView image_visibility;
    private TextView tv_complete;
    private LinearLayout linear_user_terms;
    private RelativeLayout rl_advertisement;

    private ViewPager advertisement_viewpager;
    private LinearLayout linear_point_group;
    private AdvertisementPagerAdapter pagerAdapter;
    /**
     * Index of the dot that is currently enabled; onPageSelected disables this dot before enabling
     * the new one, so it starts at 0 to match the first dot, which the dot loop leaves enabled.
     */
    private int prevousPosition = 0;
    /**
     * Message 0 moves the carousel one page on and posts itself again, so the loop runs until
     * removeCallbacksAndMessages(null) clears it on touch-down or in onDestroy.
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
                        // With 4 ads, item 3 is the last one, so currentItem becomes -1 and the
                        // next page is -1 + 1 = 0, which wraps back to the first ad.
                        currentItem = -1;
                    }
                    //viewpager设置当前item，加1的原因是为了实现推移运动
                    advertisement_viewpager.setCurrentItem(currentItem + 1);
                    // Each handled message schedules exactly one successor, so every extra
                    // sendEmptyMessageDelayed(0, ...) starts another chain running alongside.
                    mHandler.sendEmptyMessageDelayed(0, 3000);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViewById();

        // In change-password mode the title changes and the ad area is hidden, so no ad request is
        // sent and the carousel never starts.
        if ("修改密码".equals(getIntent().getStringExtra("type"))) {
            tv_center.setText("修改密码");
            rl_advertisement.setVisibility(View.GONE);
        } else {
            /** 获取轮播 */
            Map<String, String> map = new HashMap<>();
            // The ad position is passed in the query string and the parameter map stays empty;
            // advList has to be set before initAdvertisement because both the adapter and the
            // handler read it.
            VolleyRequest.getInstance(this).getStringRequest(UrlUtil.ADV + "?advposition=1", map, new VolleyRequest.onRequestListener() {
                @Override
                public void onSuccess(String response) {
                    // After onDestroy the carousel must not start its loop again.
                    if (isDestroyed()) return;
                    AdvModel mAdvModel = GsonUtil.getInstance().fromJson(response, AdvModel.class);
                    advList = mAdvModel.data;
                    initAdvertisement();
                }

                // On failure the ad area stays empty and no carousel message is ever posted.
                @Override
                public void onError(VolleyError volleyError) {
                }
            });
            /** 获取轮播 */
        }
    }

    /**
     * Has to run before the mode check in onCreate, which uses tv_center and rl_advertisement; the
     * forget-password title set here is replaced in change-password mode.
     */
    private void findViewById() {
        image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText("忘记密码");

        edit_phone = (EditText) findViewById(R.id.edit_phone);
        // Each watcher passes its own field's new length and reads the other two fields' current
        // lengths, so every edit re-evaluates the button with all three values.
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both onTextChanged and afterTextChanged call the check with the same lengths;
                // the result depends only on those lengths, so the second call changes nothing.
                onChangeBtnAlpha(
                        s.length(),
                        edit_verification_code.getText().toString().length(),
                        edit_password.getText().toString().length()
                );
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(
                        s.length(),
                        edit_verification_code.getText().toString().length(),
                        edit_password.getText().toString().length()
                );
            }
        });
        edit_verification_code = (EditText) findViewById(R.id.edit_verification_code);
        edit_verification_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onChangeBtnAlpha(
                        edit_phone.getText().toString().length(),
                        s.length(),
                        edit_password.getText().toString().length()
                );
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(
                        edit_phone.getText().toString().length(),
                        s.length(),
                        edit_password.getText().toString().length()
                );
            }
        });
        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onChangeBtnAlpha(
                        edit_phone.getText().toString().length(),
                        edit_verification_code.getText().toString().length(),
                        s.length()
                );
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(
                        edit_phone.getText().toString().length(),
                        edit_verification_code.getText().toString().length(),
                        s.length()
                );
            }
        });
        btn_verification_code = (Button) findViewById(R.id.btn_verification_code);
        btn_verification_code.setOnClickListener(this);
        image_visibility = (ImageView) findViewById(R.id.image_visibility);
        image_visibility.setOnClickListener(this);
        tv_complete = (TextView) findViewById(R.id.tv_complete);
        // Starts at half alpha (127 of 255) as the not-ready look; mutate() keeps the alpha change
        // from reaching other views that share the same background drawable.
        tv_complete.getBackground().mutate().setAlpha(127);
        tv_complete.setOnClickListener(this);
        linear_user_terms = (LinearLayout) findViewById(R.id.linear_user_terms);
        // The layout is activity_register, and its user-terms row is hidden on this screen.
        linear_user_terms.setVisibility(View.GONE);

        rl_advertisement = (RelativeLayout) findViewById(R.id.rl_advertisement);
        advertisement_viewpager = (ViewPager) findViewById(R.id.advertisement_viewpager);
        linear_point_group = (LinearLayout) findViewById(R.id.linear_point_group);
    }

    /**
     * Full alpha only when the phone has exactly 11 characters, the code exactly 6 and the
     * password at least 6: lengths (11, 6, 5) give 127, and (11, 6, 8) give 255. Only the look
     * changes; clickability is left alone.
     */
    private void onChangeBtnAlpha(int length, int length2, int length3) {
        if (length == 11) {
            if (length2 == 6) {
                if (length3 >= 6) {
                    tv_complete.getBackground().mutate().setAlpha(255);
                } else {
                    tv_complete.getBackground().mutate().setAlpha(127);
                }
            } else {
                tv_complete.getBackground().mutate().setAlpha(127);
            }
        } else {
            tv_complete.getBackground().mutate().setAlpha(127);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.btn_verification_code:
                // Disabled right away so repeated taps send one request; it comes back on for a
                // bad phone number, on a request error, or from TimeCount.onFinish after a
                // success.
                btn_verification_code.setClickable(false);
                String phone = edit_phone.getText().toString();
                if (phone.length() == 11) {
                    // The phone number goes into the URL path and the body map is empty.
                    VolleyRequest.getInstance(this).postStringRequest(
                            UrlUtil.UPDATES_CODE + "/" + phone,
                            new HashMap<String, String>(),
                            new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    // 60 000 ms counted in 1 000 ms ticks; the button stays
                                    // unclickable until onFinish.
                                    mTimeCount = new TimeCount(60000, 1000);
                                    mTimeCount.start();
                                }

                                @Override
                                public void onError(VolleyError volleyError) {
                                    btn_verification_code.setClickable(true);
                                }
                            });
                } else {
                    ToastUtils.showLongToast(this, "请输入正确的手机号");
                    btn_verification_code.setClickable(true);
                }
                break;
            case R.id.image_visibility:
                if (isVisibility) {
                    image_visibility.setImageResource(R.mipmap.preview0);
                    // Switching between password and visible-password variations controls whether
                    // the field masks its text.
                    edit_password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    isVisibility = false;
                } else {
                    image_visibility.setImageResource(R.mipmap.preview1);
                    edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    isVisibility = true;
                }
                // Places the cursor after the last character once the input type has changed.
                edit_password.setSelection(edit_password.getText().toString().length());
                break;
            case R.id.tv_complete:
                // Disabled so that repeated taps cannot submit twice; every branch that sends no
                // request turns it back on, and so does the error callback.
                tv_complete.setClickable(false);
                if (edit_phone.getText().toString().length() == 11) {
                    // Here the code only has to be non-empty; the six-character rule in
                    // onChangeBtnAlpha affects only how the button looks.
                    if (edit_verification_code.getText().length() > 0) {
                        if (edit_password.getText().length() >= 6) {
                            VolleyRequest.getInstance(this).postStringRequest(
                                    UrlUtil.UPDATE_PASS,
                                    getParams_2(),
                                    new VolleyRequest.onRequestListener() {
                                        @Override
                                        public void onSuccess(String response) {
                                            // The button stays disabled because the screen closes.
                                            finish();
                                        }

                                        @Override
                                        public void onError(VolleyError volleyError) {
                                            tv_complete.setClickable(true);
                                        }
                                    }
                            );
                        } else {
                            ToastUtils.showLongToast(this, "密码至少要有六位");
                            tv_complete.setClickable(true);
                        }
                    } else {
                        ToastUtils.showLongToast(this, "请输入正确的验证码");
                        tv_complete.setClickable(true);
                    }
                } else {
                    ToastUtils.showLongToast(this, "请输入正确的手机号");
                    tv_complete.setClickable(true);
                }
                break;
        }
    }

    /**
     * 请求参数：user_phone、password、code
     */
    private Map<String, String> getParams_2() {
        // Values are read from the fields when the request is built, so they match what was on
        // screen at the moment of the tap.
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", edit_phone.getText().toString());
        map.put("password", edit_password.getText().toString());
        map.put("code", edit_verification_code.getText().toString());
        return map;
    }

    /**
     * 验证码获取按钮变化
     */
    private Button btn_verification_code;

    /**
     * Null until the first successful code request; each success creates a new timer, and
     * onDestroy cancels the latest one.
     */
    private TimeCount mTimeCount;

    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 59 400 ms left shows as 59 seconds.
            btn_verification_code.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            btn_verification_code.setText("点击获取");
            btn_verification_code.setClickable(true);
        }
    }

    private List<AdvModel.AdvBean> advList;

    /**
     * Runs only from the ad request's success callback: sets the adapter, keeps the dots in step,
     * adds one dot per ad and starts the 3-second loop.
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
                // Dot index equals page index because the loop below adds exactly one dot per ad
                // in order.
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
            // Sizes and margin are raw pixels: 18 by 18 per dot with a 10-pixel gap before every
            // dot except the first.
            ImageView point = new ImageView(this);

            //第一个条目不需要设置间距
            if (i != 0) {
                params.leftMargin = 10;
                // Only the first dot stays enabled, which matches prevousPosition starting at 0.
                point.setEnabled(false);
            }
            point.setLayoutParams(params);
            point.setImageResource(R.drawable.point_bg);

            linear_point_group.addView(point);
        }

        //设置延时的时长，发哦是那种信息
        mHandler.sendEmptyMessageDelayed(0, 3000);
        // A drag pauses auto-advance: touch-down drops pending messages and lift-up posts a fresh
        // one; returning false lets the ViewPager still handle the swipe.
        advertisement_viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //如果按下，清除所有
                        mHandler.removeCallbacksAndMessages(null);
                        break;

                    case MotionEvent.ACTION_UP:
                        //如果抬起，继续执行
                        mHandler.sendEmptyMessageDelayed(0, 3000);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //清除消息和回调
        mHandler.removeCallbacksAndMessages(null);
        // The countdown holds the screen's button; it stops with the screen.
        if (mTimeCount != null) {
            // Stops further onTick and onFinish calls from touching the button after the screen is
            // gone.
            mTimeCount.cancel();
        }
    }
}
