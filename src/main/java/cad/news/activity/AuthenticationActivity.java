/*
 * Identity verification screen whose title bar shows a back arrow, a centred title and a
 * right-hand next-step label; tapping the back arrow closes the activity.
 */
package cad.news.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

public class AuthenticationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        // Called after setContentView so that the title-bar views exist when they are looked up.
        findViewById();
    }

    private void findViewById() {
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = findViewById(R.id.tv_center);
        tv_center.setText("身份验证");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        TextView tv_right = findViewById(R.id.tv_right);
        tv_right.setText("下一步");
        tv_right.setTextColor(Color.parseColor("#FFFFFF"));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow has a case; taps on any other registered view pass through the
        // switch with no effect.
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
