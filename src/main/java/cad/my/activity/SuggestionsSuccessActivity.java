/*
 * Shows the screen that follows a submitted suggestion. It sets up the same blue title bar as the
 * about screen and adds a back button, and both the arrow and that button finish the activity,
 * which returns to the screen beneath it.
 */
package cad.my.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;

import com.LandaRex.LandaRexSample.R;

/**
 * 意见反馈提交成功
 */
public class SuggestionsSuccessActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions_success);
        findViewById();
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("意见反馈");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);
        // The case in onClick can only reach this button because of this registration; without it,
        // tapping the button does nothing.
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
            // Falls through from image_left, so both ids close the screen the same way.
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
