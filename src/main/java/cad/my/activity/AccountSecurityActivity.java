/*
 * Shows the account's phone number with its middle digits masked and offers a password change. The
 * button opens ForgetPasswordActivity with type "修改密码", and the back arrow closes this screen.
 */
package cad.my.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.begin.activity.ForgetPasswordActivity;
import cad.common.base.BaseActivity;

import com.LandaRex.LandaRexSample.R;

/**
 * 帐号安全
 */

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        findViewById();
    }

    /**
     * 查找控件ID
     */
    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));//设置标题背景颜色
        ImageView image_left = (ImageView) findViewById(R.id.image_left);//最左侧按钮
        image_left.setImageResource(R.mipmap.arrow_left_w);//设置箭头图片
        image_left.setVisibility(View.VISIBLE);//设置控件显示
        image_left.setOnClickListener(this);//设置点击事件
        TextView tv_center = (TextView) findViewById(R.id.tv_center);//中间标题
        tv_center.setText("手机号");//设置标题内容
        tv_center.setTextColor(Color.WHITE);//设置标题文字颜色
        tv_center.setVisibility(View.VISIBLE);//设置控件显示

        Button btn_change_password = (Button) findViewById(R.id.btn_change_password);
        btn_change_password.setOnClickListener(this);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        // The regex keeps the first three and last four of eleven digits and masks the four
        // between them. For example, "12345678901" shows as "123****8901". A number that does not
        // match is shown unchanged.
        tv_phone.setText("您当前的手机号为" + getIntent().getStringExtra("user_phone").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
    }

    /**
     * 设置点击事件
     *
     * @param view 被点击的控件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.btn_change_password:
                Intent intent = new Intent(this, ForgetPasswordActivity.class);
                // The "修改密码" type is passed so that ForgetPasswordActivity is opened for changing
                // the password.
                intent.putExtra("type", "修改密码");
                startActivity(intent);
                break;
        }
    }
}
