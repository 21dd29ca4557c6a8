/*
 * Shows a read-only project profile built from the ProjectModel passed in the launching intent
 * under "data". onCreate inflates the layout, styles the shared title bar with a back arrow and a
 * title, and then fills the portrait and text fields from the model's data. Tapping the back arrow
 * finishes the activity.
 */
package cad.contacts.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.ProjectModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

/**
 * 项目信息：显示 ProjectSpaceActivity 传来的 ProjectModel（extra "data"）
 */
public class ProjectTeamInformationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_team_information);
        findViewById();
        initView();
    }

    /**
     * This no-argument overload only shares its name with Activity.findViewById; the calls inside
     * it pass an id, so they reach the framework method.
     */
    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("项目信息");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
    }

    private void initView() {
        // Expects the "data" extra to be a ProjectModel; the cast and the .data access happen
        // before any field is filled.
        ProjectModel.ProjectDataBean data = ((ProjectModel) getIntent().getSerializableExtra("data")).data;
        // Glide loads the portrait into the circular view and shows the default head image if the
        // load fails.
        Glide.with(this).load(data.project_portrait).error(R.mipmap.morentouxiang0).into((CircleImageView) findViewById(R.id.image_head));
        ((TextView) findViewById(R.id.tv_project_name)).setText(data.project_name);
        ((TextView) findViewById(R.id.tv_project_type)).setText(data.name);
        ((TextView) findViewById(R.id.tv_project_address)).setText(data.add_name);
        ((TextView) findViewById(R.id.tv_project_phone)).setText(data.project_phone);
        ((TextView) findViewById(R.id.tv_count)).setText(data.count + "人");
        ((TextView) findViewById(R.id.tv_created_at)).setText(data.created_at);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                // The back arrow is the only view registered with this listener, so this is the
                // only case.
                finish();
                break;
        }
    }
}
