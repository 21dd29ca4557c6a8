/*
 * Confirms a friend request. The "data" extra holds a JSON reply whose inner "data" object
 * supplies the other user's portrait and name, and the "user_phone" extra is that user's phone.
 * Pressing the right-hand title button posts the request with an editable note and, once it
 * succeeds, also sends a contact invitation through EMClient on a background thread and closes.
 */
package cad.contacts.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendVerification extends BaseActivity implements View.OnClickListener {
    private CircleImageView img_head;
    private TextView tv_name, tv_phone;
    private EditText et_note;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        findViewById();
        initView();
    }

    private void findViewById() {
        findViewById(R.id.title_layout).setBackgroundColor(Color.parseColor("#449CFF"));
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("身份验证");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText("下一步");
        tv_right.setTextColor(Color.parseColor("#FFFFFF"));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
        img_head = (CircleImageView) findViewById(R.id.img_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        et_note = (EditText) findViewById(R.id.et_note);
    }

    private void initView() {
        JSONObject jsonObject;
        try {
            // All views are filled inside one try block, so a missing key stops there and leaves
            // the later views empty. For example, with no user_name the phone and note also stay
            // blank.
            jsonObject = new JSONObject(getIntent().getStringExtra("data")).getJSONObject("data");
            // Glide shows the default head image when the portrait fails to load.
            Glide.with(this).load(jsonObject.getString("user_portrait")).error(R.mipmap.morentouxiang0).into(img_head);
            tv_name.setText(jsonObject.getString("user_name"));
            tv_phone.setText(getIntent().getStringExtra("user_phone"));
            // The note is prefilled with "我是" plus the saved user name, and the cursor is moved to
            // its end so typing continues after it.
            et_note.setText("我是" + getSharedPreferences("user", MODE_PRIVATE).getString("user_name", ""));
            et_note.setSelection(et_note.getText().toString().length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.tv_right:
                VolleyRequest.getInstance(this).postStringRequest(UrlUtil.ADD_FRIENDS, getParams_2(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        ToastUtils.showLongToastSafe(FriendVerification.this, "请求已经发出，等待对方同意");
                        final String phone = getIntent().getStringExtra("user_phone");
                        // The chat SDK's addContact waits on the network, so it runs off the main
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The invitation goes out with an empty reason. If it
                                    // throws, the error is only logged and the screen closes
                                    // anyway.
                                    EMClient.getInstance().contactManager().addContact(phone, "");
                                } catch (HyphenateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        finish();
                    }

                    // A failed request is ignored, and the screen stays open for another try.
                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
                break;
        }
    }

    /**
     * The sender's phone and id come from the "user" preferences, empty and 0 if absent. The
     * target's phone goes in user_phones, with the current note text alongside.
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone", ""));
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        map.put("user_phones", getIntent().getStringExtra("user_phone"));
        map.put("note", et_note.getText().toString());
        return map;
    }
}
