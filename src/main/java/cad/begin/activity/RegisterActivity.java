/*
 * Runs the sign-up screen. It loads an ad carousel from the server and fades the finish button
 * depending on how long each field is. It requests a verification code for the phone number and
 * then blocks re-requests for 60 seconds. It posts the registration. After a successful
 * registration it stores the returned account fields and the typed password in the "user"
 * preferences, then logs into the Hyphenate chat client, and only that login's success opens
 * MainActivity. The carousel advances through a Handler message that reposts itself every three
 * seconds; touches pause it and onDestroy clears it.
 */
package cad.begin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cad.common.activity.MainActivity;
import cad.common.activity.WebActivity;
import cad.common.base.BaseActivity;
import cad.common.model.AdvModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.adapter.AdvertisementPagerAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView image_left,image_visibility;
    private TextView tv_center,tv_complete,tv_user_terms;
    private EditText edit_phone, edit_verification_code,edit_password;
    private Button btn_verification_code;
    private ViewPager advertisement_viewpager;
    private LinearLayout linear_point_group;
    private CheckBox checkbox;

    /**
     * Editor for the "user" preferences file, which StartActivity reads at launch for auto login.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;

    /**
     * Tracks whether the password is shown in plain text; false matches the masked input the field
     * starts with.
     */
    private boolean isVisibility = false;
    /**
     * Stays null until the ad request succeeds; the indicator dots and the Handler loop only read
     * it after initAdvertisement has run.
     */
    private List<AdvModel.AdvBean> advList;
    private AdvertisementPagerAdapter pagerAdapter;
    /**
     * Index of the indicator dot that is currently enabled; it starts at 0 because only the first
     * dot is created enabled.
     */
    private int prevousPosition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViewById();

        // The ad list is requested with advposition=1 and an empty parameter map; a failed request
        // is ignored, so the carousel stays empty and its loop never starts.
        VolleyRequest.getInstance(RegisterActivity.this).getStringRequest(UrlUtil.ADV + "?advposition=1", new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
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
    }

    private void findViewById() {
        mSharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();


        image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setVisibility(View.VISIBLE);

        edit_phone = (EditText) findViewById(R.id.edit_phone);
        // Each of the three watchers passes its own new length plus the current lengths of the
        // other two fields, so the button tint always reflects all three fields after any edit;
        // onTextChanged and afterTextChanged compute the same result.
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The other two fields are read through fields assigned later in this method;
                // watchers only fire on edits made after setup, when all three are set.
                onChangeBtnAlpha(s.length(), edit_verification_code.getText().toString().length(), edit_password.getText().toString().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(s.length(), edit_verification_code.getText().toString().length(), edit_password.getText().toString().length());

            }
        });
        edit_verification_code = (EditText) findViewById(R.id.edit_verification_code);
        edit_verification_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onChangeBtnAlpha(edit_phone.getText().toString().length(), s.length(), edit_password.getText().toString().length());

            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(edit_phone.getText().toString().length(), s.length(), edit_password.getText().toString().length());

            }
        });
        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onChangeBtnAlpha(edit_phone.getText().toString().length(), edit_verification_code.getText().toString().length(), s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(edit_phone.getText().toString().length(), edit_verification_code.getText().toString().length(), s.length());
            }
        });
        btn_verification_code = (Button) findViewById(R.id.btn_verification_code);
        btn_verification_code.setOnClickListener(this);
        image_visibility = (ImageView) findViewById(R.id.image_visibility);
        image_visibility.setOnClickListener(this);
        tv_complete = (TextView) findViewById(R.id.tv_complete);
        // The button starts at alpha 127, about half opaque, to show it is not ready; mutate gives
        // this view its own drawable state, so the alpha change does not spread to other views
        // sharing the same background.
        tv_complete.getBackground().mutate().setAlpha(127);
        tv_complete.setOnClickListener(this);
        tv_user_terms = (TextView) findViewById(R.id.tv_user_terms);
        tv_user_terms.setOnClickListener(this);

        advertisement_viewpager = (ViewPager) findViewById(R.id.advertisement_viewpager);
        linear_point_group = (LinearLayout) findViewById(R.id.linear_point_group);

        findViewById(R.id.tv_terms).setOnClickListener(this);

        checkbox = (CheckBox) findViewById(R.id.checkbox);
    }

    /**
     * Changes only the tint, never clickability, so the click handler must check the fields again
     * itself. The button is fully opaque only for exactly 11 phone digits, exactly 6 code
     * characters and a password of at least 6; for example 11/6/8 gives 255, while 11/6/5 or
     * 10/6/8 gives 127.
     */
    private void onChangeBtnAlpha(int length_phone, int length_code, int lenght_password) {
        if (length_phone == 11) {
            if (length_code == 6) {
                if(lenght_password >= 6){
                    tv_complete.getBackground().mutate().setAlpha(255);
                }else {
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
                btn_verification_code.setClickable(false);      //防止重复点击
                final String phone = edit_phone.getText().toString();
                // The button is re-enabled on every path except a successful send, where
                // TimeCount.onFinish re-enables it after the countdown.
                if (phone.length() == 11) {
                    // The phone number goes into the URL path, and the body is an empty parameter
                    // map.
                    VolleyRequest.getInstance(RegisterActivity.this).postStringRequest(UrlUtil.CODE + "/" + phone, new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            ToastUtils.showLongToastSafe(RegisterActivity.this, "验证码已发送，请注意查收");
                            // A countdown of 60000 ms with 1000 ms ticks; each successful send
                            // creates a new timer, and onDestroy cancels whichever one is current.
                            mTimeCount = new TimeCount(60000, 1000);
                            mTimeCount.start();
                        }

                        @Override
                        public void onError(VolleyError volleyError) {
                            btn_verification_code.setClickable(true);
                        }
                    });
                } else {
                    ToastUtils.showLongToastSafe(RegisterActivity.this, "请输入正确的手机号");
                    btn_verification_code.setClickable(true);
                }
                break;
            case R.id.image_visibility:
                // Switches between the masked and the visible password input types and swaps the
                // eye icon to match.
                if (isVisibility) {
                    image_visibility.setImageResource(R.mipmap.preview0);
                    edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isVisibility = false;
                } else {
                    image_visibility.setImageResource(R.mipmap.preview1);
                    edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    isVisibility = true;
                }
                // Changing the input type moves the caret, so it is put back at the end of the
                // text.
                edit_password.setSelection(edit_password.getText().toString().length());
                break;
            case R.id.tv_complete:
                // Blocks a second submit while this one is pending; each branch below turns
                // clickability back on, including both network callbacks.
                tv_complete.setClickable(false);
                if (edit_phone.getText().toString().length() == 11) {
                    // Any non-empty code passes this check, while the tint in onChangeBtnAlpha
                    // asks for exactly six characters.
                    if (edit_verification_code.getText().length() > 0) {
                        if(edit_password.getText().length()>=6){
                            if(checkbox.isChecked()) {
                                VolleyRequest.getInstance(RegisterActivity.this).postStringRequest(UrlUtil.REGISTERED, getParams_2(), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        ToastUtils.showShortToastSafe(RegisterActivity.this, "注册成功");
                                        tv_complete.setClickable(true);
                                        try {
                                            // The reply must hold user_id, user_phone, user_name
                                            // and first_project. If one is missing, a
                                            // JSONException is printed, the chat login is skipped,
                                            // and the user stays on this screen.
                                            JSONObject object = new JSONObject(response);
                                            mEditor.putInt("user_id", object.getInt("user_id"));
                                            mEditor.putString("user_phone", object.getString("user_phone"));
                                            // The password comes from the field rather than the
                                            // reply; StartActivity later sends this saved value to
                                            // log in automatically.
                                            mEditor.putString("user_password", edit_password.getText().toString());
                                            mEditor.putString("user_name", object.getString("user_name"));
                                            mEditor.putInt("first_project", object.getInt("first_project"));
                                            // commit writes synchronously, so the values are
                                            // stored before the chat login and the main screen
                                            // read them.
                                            mEditor.commit();

                                            // The finish button is already clickable again at this
                                            // point, so a failed chat login leaves the form ready
                                            // to submit again.
                                            mEMLogin();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {
                                        tv_complete.setClickable(true);
                                    }
                                });
                            }else {
                                ToastUtils.showLongToastSafe(this, "未勾选阅读条款");
                                tv_complete.setClickable(true);
                            }
                        }else {
                            ToastUtils.showLongToastSafe(this, "密码至少要有六位");
                            tv_complete.setClickable(true);
                        }
                    } else {
                        ToastUtils.showLongToastSafe(this, "请输入正确的验证码");
                        tv_complete.setClickable(true);
                    }
                } else {
                    ToastUtils.showLongToastSafe(this, "请输入正确的手机号");
                    tv_complete.setClickable(true);
                }
                break;
            case R.id.tv_user_terms:
                // Both terms pages open in WebActivity, which receives the page title and address
                // as the "title" and "url" extras.
                Intent intent_1 = new Intent(RegisterActivity.this, WebActivity.class);
                intent_1.putExtra("title", "用户条款");
                intent_1.putExtra("url", "http://www.app-site.example/user_terms");
                startActivity(intent_1);
                break;
            case R.id.tv_terms:
                Intent intent_2 = new Intent(RegisterActivity.this, WebActivity.class);
                intent_2.putExtra("title", "隐私条款");
                intent_2.putExtra("url", "http://www.app-site.example/terms");
                startActivity(intent_2);
                break;
        }
    }

    private TimeCount mTimeCount;

    /**
     * Shows the seconds left on the code button using integer division; for example, 45300 ms
     * remaining shows 45. When the countdown ends it restores the button text and makes the button
     * clickable again.
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            btn_verification_code.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {//计时完毕时触发
            btn_verification_code.setText("重新获取");
            btn_verification_code.setClickable(true);
        }
    }

    /**
     * Logs into the chat client with the typed phone trimmed of spaces as the user name. On
     * success it loads groups and conversations into memory before opening MainActivity and
     * finishing. On failure it only shows a toast and logs the code, so the user stays on this
     * screen.
     */
    private void mEMLogin() {
        EMClient.getInstance().login(edit_phone.getText().toString().trim(), "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
            @Override
            public void onSuccess() {
                //加载所有会话到内存
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();

                //跳转到主页面
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

                Log.d("AppLog", "登录聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                ToastUtils.showShortToastSafe(RegisterActivity.this, "登录聊天服务器失败");
                Log.d("AppLog", "登录聊天服务器失败---" +code+"---"+message);
            }
        });
    }

    /**
     * Builds the registration body from the three fields; terms is always "1" because this is only
     * called after the checkbox has been found checked.
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", edit_phone.getText().toString());
        map.put("password", edit_password.getText().toString());
        map.put("code", edit_verification_code.getText().toString());
        map.put("terms", "1");
        return map;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending carousel message, so the self-reposting loop cannot touch the
        // pager after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // The countdown holds the screen's button; it stops with the screen.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
    }

    /**
     * Sets up the pager adapter, one indicator dot per ad, the page-change listener and the
     * auto-advance loop; it runs once for each successful ad response.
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
                // Dots are indexed the same way as pages: the previous dot is disabled, then the
                // newly selected one is enabled and remembered.
                linear_point_group.getChildAt(prevousPosition).setEnabled(false);
                prevousPosition = position;
                linear_point_group.getChildAt(prevousPosition).setEnabled(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each dot is 18×18 pixels, since LayoutParams sizes are in pixels; every dot after the
        // first gets a 10-pixel left gap and starts disabled.
        for (int i = 0; i < advList.size(); i++) {
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(18, 18);
            ImageView mImageView = new ImageView(this);
            if (i != 0) {
                mParams.leftMargin = 10;
                mImageView.setEnabled(false);
            }
            mImageView.setLayoutParams(mParams);
            mImageView.setImageResource(R.drawable.point_bg);
            linear_point_group.addView(mImageView);
        }

        // The first automatic advance happens three seconds after setup.
        mHandler.sendEmptyMessageDelayed(0, 3000);

        advertisement_viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch-down cancels the pending advance and a touch-up schedules a new one
                // three seconds later; returning false lets the pager still handle the swipe
                // itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP:
                        mHandler.sendEmptyMessageDelayed(0, 3000);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages run on the UI thread and can change the pager.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int currentItem = advertisement_viewpager.getCurrentItem();
                    // Wraps around at the end: with 3 ads and the pager at index 2, currentItem
                    // becomes -1, so the next item is 0.
                    if (currentItem == advList.size() - 1) {
                        currentItem = -1;
                    }
                    advertisement_viewpager.setCurrentItem(currentItem + 1);
                    // Reposts itself, forming a loop that runs until a touch-down or onDestroy
                    // removes the pending message.
                    mHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    };

}
