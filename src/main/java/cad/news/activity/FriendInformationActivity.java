/*
 * Shows another user's profile, looked up by the "user_phone" intent extra, with one action button
 * whose role depends on the "type" extra and a friendship check. onCreate inflates the layout and
 * binds views through findViewById(), which also decides the button's visibility and text. It then
 * posts the profile request, whose reply fills the views and stores mUserBean. The click handler
 * opens the more-details screen only once mUserBean is set. It reads the button's current text to
 * choose between sending a friend request and opening chat; with "type" false the button deletes
 * the friend instead.
 */
package cad.news.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.UserModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 详情
 * */
public class FriendInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Profile from the last successful USER_SHOW_USER reply; it stays null until then, which
     * onClick checks before passing it on.
     */
    private UserModel.UserBean mUserBean;
    //名字
    private TextView tv_name;
    //年龄、职称
    private TextView tv_age;
    //手机号
    private TextView tv_phone;
    //邮箱
    private TextView tv_email;
    //性别
    private ImageView img_sex;
    //用户头像
    private ImageView image_head;
    //加好友 / 发消息 / 删除好友
    private TextView tv_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_information);
        // Views must be bound before the request is posted, since the success callback writes into
        // them.
        findViewById();
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.USER_SHOW_USER, getUserParams(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                UserModel mUserModel = GsonUtil.getInstance().fromJson(response, UserModel.class);
                mUserBean = mUserModel.data;
                tv_name.setText(mUserBean.user_name);
                // user_age and user_position carry placeholder strings for unset values, and each
                // combination maps to one label. For example, age "25" with position "请选择" becomes
                // "25岁 职称无", and an unset age shows "?" in place of the number.
                if (!mUserBean.user_age.equals("未填写")) {
                    if (mUserBean.user_position.equals("请选择")) {
                        tv_age.setText(mUserBean.user_age + "岁 职称无");
                    } else {
                        tv_age.setText(mUserBean.user_age + "岁 " + mUserBean.user_position);
                    }
                } else {
                    if (mUserBean.user_position.equals("请选择")) {
                        tv_age.setText("?岁 职称无");
                    } else {
                        tv_age.setText("?岁 " + mUserBean.user_position);
                    }
                }
                tv_phone.setText(mUserBean.user_phone);
                tv_email.setText(mUserBean.user_email);
                // Glide loads the portrait URL asynchronously and shows the default avatar if
                // loading fails; it refuses a screen the user has already left.
                if (isDestroyed()) return;
                Glide.with(FriendInformationActivity.this).load(mUserBean.user_portrait).error(R.mipmap.morentouxiang0).into(image_head);
                // The "请选择" placeholder hides the sex icon; any value other than the three cases
                // leaves the icon as the layout set it.
                switch (mUserBean.user_sex) {
                    case "请选择":
                        img_sex.setVisibility(View.GONE);
                        break;
                    case "男":
                        img_sex.setVisibility(View.VISIBLE);
                        img_sex.setImageResource(R.mipmap.nan0);
                        break;
                    case "女":
                        img_sex.setVisibility(View.VISIBLE);
                        img_sex.setImageResource(R.mipmap.nv0);
                        break;
                }
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    //查看
    private Map<String, String> getUserParams() {
        Map<String, String> map = new HashMap();
        // The server looks the profile up by phone number, the same key compared against the
        // signed-in user's phone in findViewById().
        map.put("user_phone", getIntent().getStringExtra("user_phone"));
        return map;
    }

    private void findViewById() {
        findViewById(R.id.image_left).setOnClickListener(this);
        findViewById(R.id.linear_more).setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        img_sex = (ImageView) findViewById(R.id.img_sex);
        image_head = (ImageView) findViewById(R.id.image_head);
        tv_btn = (TextView) findViewById(R.id.tv_btn);
        tv_btn.setOnClickListener(this);
        // Viewing one's own profile hides the action button, so onClick never reaches the add,
        // chat or delete branch for oneself.
        if (getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", "").equals(getIntent().getStringExtra("user_phone"))) {
            tv_btn.setVisibility(View.GONE);
        } else {
            // The friendship check runs only when "type" is true; a judge value of 1 means already
            // friends, while any other value or a failed request offers adding instead.
            if (getIntent().getBooleanExtra("type", false)) {
                VolleyRequest.getInstance(this).postStringRequest(UrlUtil.IS_FRIENDS, getIsParams(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject mJSONObject = new JSONObject(response);
                            if (mJSONObject.getInt("judge") == 1) {
                                tv_btn.setText("发消息");
                            } else {
                                tv_btn.setText("加好友");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        tv_btn.setText("加好友");
                    }
                });
            }
        }
    }

    private Map<String, String> getIsParams() {
        Map<String, String> map = new HashMap();
        // Sends the signed-in user's id from preferences as text, 0 when absent, paired with the
        // viewed user's id taken from the intent.
        map.put("user_id", getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        map.put("user_ids", getIntent().getStringExtra("user_id"));
        return map;
    }

    /**
     * Shared by the add and delete requests: both sides' phone numbers plus the signed-in user's
     * id.
     */
    private Map<String, String> getAddParams() {
        Map<String, String> map = new HashMap();
        map.put("user_phone", getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", ""));
        map.put("user_id", getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        map.put("user_phones", getIntent().getStringExtra("user_phone"));
        return map;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.linear_more:
                //资料尚未加载完成
                if (mUserBean == null) {
                    break;
                }
                Intent intent = new Intent(this, MoreInformationActivity.class);
                // The profile travels under the "data" key, which MoreInformationActivity reads
                // back with getSerializableExtra.
                intent.putExtra("data", mUserBean);
                startActivity(intent);
                break;
            case R.id.tv_btn:
                if (getIntent().getBooleanExtra("type", false)) {
                    // The text set by the friendship check decides the action: "加好友" sends a
                    // request, and any other text opens a one-to-one chat keyed by the viewed
                    // user's phone.
                    if (tv_btn.getText().toString().equals("加好友")) {
                        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.ADD_FRIENDS, getAddParams(), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                ToastUtils.showLongToastSafe(FriendInformationActivity.this, "请求已经发出，等待对方同意");
                                final String phone = getIntent().getStringExtra("user_phone");
                                // The chat SDK's addContact waits on the network, so it runs off
                                // the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // After the server records the request, the same
                                            // phone is sent to Hyphenate as a contact invitation
                                            // with an empty reason; a Hyphenate failure is only
                                            // logged and the screen still closes.
                                            EMClient.getInstance().contactManager().addContact(phone, "");
                                        } catch (HyphenateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                finish();
                            }

                            @Override
                            public void onError(VolleyError volleyError) {

                            }
                        });
                    } else {
                        startActivity(new Intent(this, ChatActivity.class).putExtra("userId", getIntent().getStringExtra("user_phone")).putExtra("name", getIntent().getStringExtra("user_name")));
                    }
                } else {
                    // With "type" false the button removes the friendship, using the same
                    // parameters as adding.
                    VolleyRequest.getInstance(this).postStringRequest(UrlUtil.DELETE_FRIENDS, getAddParams(), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            ToastUtils.showLongToastSafe(FriendInformationActivity.this, "删除成功");
                            // Result code 2 tells the calling screen that the friend was removed.
                            setResult(2);
                            finish();
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });
                }
                break;
        }
    }
}
