/*
 * Displays the extra profile fields of a user passed in as the "data" extra by
 * FriendInformationActivity, with a back arrow as the only control. onCreate binds and styles the
 * title bar through findViewById() first, then copies five UserBean fields straight into text
 * views.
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

import cad.common.model.UserModel;

import com.LandaRex.LandaRexSample.R;

/*
 * 更多资料
 * */
public class MoreInformationActivity extends AppCompatActivity implements View.OnClickListener {

    //年纪
    private TextView tv_age;
    //性别
    private TextView tv_sex;
    //公司
    private TextView tv_company;
    //职称
    private TextView tv_position;
    //工作时间
    private TextView tv_work_time;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_information);
        findViewById();
        // Values are shown as received, so unset fields appear as the server's placeholder text
        // rather than the labels the profile screen builds from them.
        UserModel.UserBean mUserBean = (UserModel.UserBean) getIntent().getSerializableExtra("data");
        tv_age.setText(mUserBean.user_age);
        tv_sex.setText(mUserBean.user_sex);
        tv_company.setText(mUserBean.user_company);
        tv_position.setText(mUserBean.user_position);
        tv_work_time.setText(mUserBean.user_working_time);
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        // The title bar is styled in code: blue background, white back arrow and white centre
        // title, with the arrow and title made visible here.
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("更多资料");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_company = (TextView) findViewById(R.id.tv_company);
        tv_position = (TextView) findViewById(R.id.tv_position);
        tv_work_time = (TextView) findViewById(R.id.tv_work_time);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back arrow is the only view wired to this listener.
            case R.id.image_left:
                finish();
                break;
        }
    }
}
