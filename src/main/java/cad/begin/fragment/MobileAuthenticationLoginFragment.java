/*
 * Signs a user in with an 11-digit phone number and a six-character verification code. It reuses
 * the password login layout: the password field is relabeled as the code field and capped at six
 * characters, and the forgot-password link is hidden. The code button posts to UrlUtil.UPDATE_CODE
 * with the phone number appended to the path, and on success a TimeCount shows a 60-second
 * countdown on the button and re-enables it at the end. The login button posts the phone, the code
 * and login_status "2" to UrlUtil.USER_LOGIN, commits the returned profile to the "user"
 * SharedPreferences, then calls mEMLogin. The success callback of mEMLogin opens MainActivity and
 * finishes the host activity.
 */
package cad.begin.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cad.common.activity.MainActivity;
import cad.common.activity.WebActivity;
import cad.common.base.BaseFragment;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthenticationLoginFragment extends BaseFragment implements View.OnClickListener {
    private EditText edit_phone, edit_password;
    /**
     * btn_verification_code is kept as a field because TimeCount and the request callbacks change
     * its text and clickability after onViewCreated has returned.
     */
    private Button btn_verification_code, btn_login;
    private CheckBox checkbox;
    //创建用户信息本地存储（SharedPreference）对象
    private SharedPreferences mSharedPreferences;
    /**
     * Created in onViewCreated and written by the login success callback, which commits before
     * starting the chat login.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout shared with the password login; the setup in onViewCreated adapts it
        // for code entry.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化SharedPreferences
        mSharedPreferences = getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        edit_phone = (EditText) view.findViewById(R.id.edit_phone);
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the new phone length together with the current code length, so the button
                // state always reflects both fields.
                onChangeBtnAlpha(s.length(), edit_password.getText().toString().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(s.length(), edit_password.getText().toString().length());
            }
        });

        edit_password = (EditText) view.findViewById(R.id.edit_password);
        edit_password.setHint("验证码");
        // LengthFilter(6) drops input past six characters, so the == 6 test in onChangeBtnAlpha
        // can be reached but never exceeded.
        edit_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Overrides whatever input type the layout gives this field with plain text, so the code
        // is shown as typed.
        edit_password.setInputType(InputType.TYPE_CLASS_TEXT);
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onChangeBtnAlpha(edit_phone.getText().toString().length(), s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChangeBtnAlpha(edit_phone.getText().toString().length(), s.length());
            }
        });

        //获取验证码
        btn_verification_code = (Button) view.findViewById(R.id.btn_verification_code);
        // Unlike in the password login, this button stays visible and is handled in onClick.
        btn_verification_code.setOnClickListener(this);

        btn_login = (Button) view.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        btn_login.getBackground().mutate().setAlpha(127);

        //忘记密码
        TextView tv_forget_password = (TextView) view.findViewById(R.id.tv_forget_password);
        // Code login has no password to recover, so the link is removed from the layout.
        tv_forget_password.setVisibility(View.GONE);

        //用户条款
        TextView tv_terms = (TextView) view.findViewById(R.id.tv_user_terms);
        tv_terms.setOnClickListener(this);

        //隐私条款
        view.findViewById(R.id.tv_terms).setOnClickListener(this);

        //复选框
        checkbox = (CheckBox) view.findViewById(R.id.checkbox);

    }

    /**
     * 改变登录按钮状态
     *
     * @param phone_length   手机号长度
     * @param verification_code_length 验证码长度
     */
    private void onChangeBtnAlpha(int phone_length, int verification_code_length) {
        if (phone_length == 11) {
            // Example: a phone length of 11 with a code length of 6 gives 255; a code length of 5,
            // or any phone length other than 11, gives 127.
            if (verification_code_length == 6) {
                btn_login.getBackground().mutate().setAlpha(255);
            } else {
                btn_login.getBackground().mutate().setAlpha(127);
            }
        } else {
            btn_login.getBackground().mutate().setAlpha(127);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_verification_code://发6位验证码，倒计时60s

                // Disabled at once so a second tap cannot request another code. It becomes
                // clickable again on an invalid number, on a request error, or in
                // TimeCount.onFinish after a successful send.
                btn_verification_code.setClickable(false);

                String user_phone = edit_phone.getText().toString();
                if (user_phone.length() == 11) {

                    VolleyRequest mVolleyRequest = VolleyRequest.getInstance(getContext());
                    Map<String, String> params = new HashMap<>();
                    // The phone number travels in the URL path, for example UPDATE_CODE followed
                    // by "/" and the 11 digits, so the params map stays empty.
                    mVolleyRequest.postStringRequest(UrlUtil.UPDATE_CODE + "/" + user_phone, params, new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String result) {
                            ToastUtils.showLongToastSafe(getContext(), "验证码已发送，请注意查收");
                            // 60000 ms in total with 1000 ms ticks. A new TimeCount is created for
                            // each successful send and is not kept in a field.
                            TimeCount mTimeCount = new TimeCount(60000, 1000);
                            mTimeCount.start();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // Without a successful send no countdown starts, so the button is
                            // re-enabled here straight away.
                            btn_verification_code.setClickable(true);
                        }
                    });
                } else {
                    ToastUtils.showLongToastSafe(getContext(), "请输入正确的手机号");
                    btn_verification_code.setClickable(true);
                }
                break;
            case R.id.tv_user_terms://用户条款
                Intent user_terms = new Intent(getActivity(), WebActivity.class);
                user_terms.putExtra("title", "用户条款");
                user_terms.putExtra("url", "http://www.loginhost.example/user_terms");
                startActivity(user_terms);
                break;
            case R.id.tv_terms://隐私条款
                Intent terms = new Intent(getActivity(), WebActivity.class);
                terms.putExtra("title", "隐私条款");
                terms.putExtra("url", "http://www.loginhost.example/terms");
                startActivity(terms);
                break;
            case R.id.btn_login://登录按钮
                // Disabled before validation; each failed check, onSuccess and onError turns it
                // back on.
                btn_login.setClickable(false);
                if (edit_phone.getText().toString().length() == 11) {
                    // Only a non-empty code is needed here, which is looser than the six-character
                    // rule that sets the button opacity.
                    if (edit_password.getText().length() > 0) {
                        VolleyRequest mVolleyRequest = VolleyRequest.getInstance(getContext());
                        mVolleyRequest.postStringRequest(UrlUtil.USER_LOGIN, getParams(), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String result) {
                                // Re-enabled before parsing, so a malformed response still leaves
                                // the button usable.
                                btn_login.setClickable(true);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    //存储用户登录信息
                                    mEditor.putInt("user_id", jsonObject.getInt("user_id"));
                                    mEditor.putString("user_phone", jsonObject.getString("user_phone"));
                                    mEditor.putString("user_name", jsonObject.getString("user_name"));
                                    mEditor.putString("user_portrait", jsonObject.getString("user_portrait"));
                                    mEditor.putString("user_space", jsonObject.getString("user_space"));
                                    mEditor.putInt("first_project", jsonObject.getInt("first_project"));
                                    mEditor.putString("user_commany", jsonObject.getString("user_commany"));
                                    // commit writes synchronously, so the profile is stored before
                                    // the chat login callback opens MainActivity.
                                    mEditor.commit();
                                    //登录环信
                                    mEMLogin();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                btn_login.setClickable(true);
                            }
                        });
                    } else {
                        ToastUtils.showLongToastSafe(getContext(), "密码至少要有六位");
                        btn_login.setClickable(true);
                    }
                } else {
                    ToastUtils.showLongToastSafe(getContext(), "请输入正确的手机号");
                    btn_login.setClickable(true);
                }
                break;
            default:
                break;
        }
    }

    //登录环信
    private void mEMLogin() {
        // Logs into chat with the trimmed phone text as the account name, read when the HTTP
        // response arrives.
        EMClient.getInstance().login(edit_phone.getText().toString().trim(), "EM_PASSWORD_PLACEHOLDER", new EMCallBack() {
            @Override
            public void onSuccess() {
                // 加载所有会话到内存
                EMClient.getInstance().groupManager().loadAllGroups();
                // Groups and conversations are loaded into memory before MainActivity is shown.
                EMClient.getInstance().chatManager().loadAllConversations();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                // Finishing the host activity keeps Back from MainActivity from returning to the
                // login screen.
                getActivity().finish();
                Log.d("Login_Debug", "登录聊天服务器成功！");

            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String error) {
                // The HTTP login has already saved the profile, so the user stays here with that
                // data still stored.
                ToastUtils.showShortToastSafe(getContext(), "登录聊天服务器失败");
                Log.d("Login_Debug", "登录聊天服务器失败---" + code + "---" + error);
            }
        });
    }

    /**
     * 获取参数
     */
    private Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("user_phone", edit_phone.getText().toString());
        params.put("code", edit_password.getText().toString());
        // "2" tells USER_LOGIN that the "code" field carries a verification code and not a
        // password.
        params.put("login_status", "2");
        return params;
    }

    /**
     * 验证码60S计时
     */
    private class TimeCount extends CountDownTimer {

        /**
         * Both values are in milliseconds; the click handler passes 60000 and 1000, which gives
         * about sixty ticks.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59400 ms remaining shows as 59 seconds.
            btn_verification_code.setText(millisUntilFinished / 1000 + "秒");

        }

        @Override
        public void onFinish() {
            // Restores the clickability that the click handler removed before sending the request,
            // and relabels the button so the user can ask for a new code.
            btn_verification_code.setText("重新获取");
            btn_verification_code.setClickable(true);
        }
    }
}
