/*
 * Decides where the app goes at launch. On first run it opens the intro pages. If a password is
 * saved it logs in silently with the saved credentials; otherwise it opens the login screen. The
 * silent login stores the returned profile fields in the "user" preferences, then logs into the
 * Hyphenate chat client. MainActivity opens only when both logins succeed, and any failure along
 * the way opens LoginActivity. Every path finishes this activity, so Back does not return to it.
 */
package cad.begin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import cad.common.activity.MainActivity;
import cad.common.base.BaseActivity;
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

public class StartActivity extends BaseActivity {

    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        mSharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        // A missing key counts as a first launch because the default is true; the flag is set to
        // false and committed before finishing, so the intro pages are shown only once.
        if(mSharedPreferences.getBoolean("isStartPage", true)){
            Intent intent = new Intent(StartActivity.this, StartPageActivity.class);
            startActivity(intent);
            mEditor.putBoolean("isStartPage", false);
            mEditor.commit();
            finish();
        }else {
            // An absent or empty saved password skips the network login and goes straight to the
            // login screen.
            if(!getSharedPreferences("user", MODE_PRIVATE).getString("user_password","").equals("")) {

                VolleyRequest.getInstance(StartActivity.this).postStringRequest(UrlUtil.USER_LOGIN, getParams_2(), false, new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // All six profile fields must be present in the reply; the values are
                            // written to disk only by the commit after the last one is read.
                            mEditor.putInt("user_id",object.getInt("user_id"));
                            mEditor.putString("user_name",object.getString("user_name"));
                            mEditor.putString("user_portrait",object.getString("user_portrait"));
                            mEditor.putString("user_space",object.getString("user_space"));
                            mEditor.putInt("first_project",object.getInt("first_project"));
                            mEditor.putString("user_commany",object.getString("user_commany"));
                            mEditor.commit();
                            mEMLogin();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without the account's fields goes to the login screen too.
                            onError(null);
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
            else {
                Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Sends the phone and password saved by RegisterActivity, with login_status always "1".
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone","") );
        map.put("password", getSharedPreferences("user", MODE_PRIVATE).getString("user_password","") );
        map.put("login_status", "1");
        return map;
    }

    private void mEMLogin() {
        // The chat user name is the saved phone number, used as stored without trimming.
        EMClient.getInstance().login(getSharedPreferences("user", MODE_PRIVATE).getString("user_phone","")  , "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
            @Override
            public void onSuccess() {
                //加载所有会话到内存
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();

                //跳转到主页面
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

                Log.d("AppLog", "登录聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                // Unlike the sign-up screen, a failed chat login here falls back to the login
                // screen instead of leaving the user on this one.
                ToastUtils.showShortToastSafe(StartActivity.this, "登录聊天服务器失败");
                Log.d("AppLog", "登录聊天服务器失败---" +code+"---"+message);
                Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });
    }
}
