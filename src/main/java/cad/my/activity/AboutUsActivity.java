/*
 * Shows an about screen with a blue title bar, a white back arrow that closes the activity, the
 * app name from resources and the installed version name from the package manager. All views are
 * looked up and filled once in onCreate, after setContentView, which has to run first or each
 * lookup returns null.
 */
package cad.my.activity;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;

import com.LandaRex.LandaRexSample.R;

/**
 * 关于我们：应用名称和版本号
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        findViewById();
    }

    /**
     * A private no-argument overload; the calls inside it go to the framework's one-argument
     * findViewById.
     */
    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("关于我们");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);

        TextView tv_app_name = (TextView) findViewById(R.id.tv_app_name);
        tv_app_name.setText(getString(R.string.app_name));
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        try {
            // Reads this app's own package. If the name is not found, the catch block only prints
            // the trace, and the version view keeps the text from its layout.
            tv_version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
