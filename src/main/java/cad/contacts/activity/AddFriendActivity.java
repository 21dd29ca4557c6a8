/*
 * Looks a user up by phone number as the first step of adding a friend. The title bar gets a back
 * arrow that closes the screen and an add action that posts the typed number and the locally saved
 * one to the user information endpoint. A successful reply is handed, with the typed number, to
 * FriendVerification.
 */
package cad.contacts.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加朋友界面
 */

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound in findViewById, which onCreate runs before any click can reach onClick.
     */
    private EditText et_phone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
		// Must follow setContentView, since it looks views up in that layout.
		findViewById();
        initView();
    }

    private void findViewById() {
		findViewById(R.id.title_layout).setBackgroundColor(Color.parseColor("#449CFF"));
		TextView tv_center = (TextView) findViewById(R.id.tv_center);
		tv_center.setText("添加朋友");
		tv_center.setTextColor(Color.parseColor("#FFFFFF"));
		tv_center.setVisibility(View.VISIBLE);
		ImageView image_left = (ImageView) findViewById(R.id.image_left);
		image_left.setImageResource(R.mipmap.arrow_left_w);
		image_left.setVisibility(View.VISIBLE);
		image_left.setOnClickListener(this);
		TextView tv_right = (TextView) findViewById(R.id.tv_right);
		tv_right.setText("添加");
		tv_right.setTextColor(Color.parseColor("#FFFFFF"));
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setOnClickListener(this);
		et_phone =(EditText)findViewById(R.id.et_phone);
    }

    private void initView() {
    }

    @Override
    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_left:
				finish();
				break;
			case R.id.tv_right:
				// An empty field is not rejected; the request is then sent with an empty number.
				final String phone = et_phone.getText().toString();
				VolleyRequest.getInstance(this).postStringRequest(UrlUtil.USER_INFORMATION, getParams_2(), new VolleyRequest.onRequestListener() {
					@Override
					public void onSuccess(String response) {
						Intent intent = new Intent(AddFriendActivity.this, FriendVerification.class);
						// The raw response text goes on unparsed for the next screen to read.
						intent.putExtra("data", response);
						// The phone that was looked up, whatever the field holds now.
						intent.putExtra("user_phone", phone);
						startActivity(intent);
					}

					@Override
					public void onError(VolleyError error) {
					}
				});
				break;
			default:
				break;
        }
    }
    /**
     * Builds the POST form sent on the add action, reading the field again at request time.
     */
    private Map<String, String> getParams_2() {
		Map<String, String> map = new HashMap<>();
		map.put("user_phone", et_phone.getText().toString());
		// The number saved under user_phone in the "user" preferences, or an empty string if none
		// was saved.
		map.put("phone", getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone" ,""));
        return map;
    }
}
