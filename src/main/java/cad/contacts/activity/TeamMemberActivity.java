/*
 * Shows a project's members and pending join requests, and lets the viewer change a member's role
 * or remove them through a popup. onCreate binds the views, loads the member list through initData
 * and loads the join requests in a separate call. Each successful member fetch replaces the stored
 * model and rebuilds the header and member list in initView. A member popup writes the shared role
 * field through its radio buttons, and getUpParams reads that field when the change is confirmed.
 * After a role change, a removal or an accepted request, initData runs again so the list matches
 * the server.
 */
package cad.contacts.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.GroupRequestModel;
import cad.common.model.ProjectMemberModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.ListViewHeightUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.common.view.SwipeListView;
import cad.contacts.adapter.GroupRequestListAdapter;
import cad.contacts.adapter.MemberListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

/**
 * 团队成员列表
 */
public class TeamMemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Header views for the project user; initView fills them from each member response.
     */
    private ImageView image_head;
    private TextView tv_name;
    private ListView list_member;
    private SwipeListView list_request;
    /**
     * Recreated on every successful member fetch rather than updated in place.
     */
    private MemberListAdapter mMemberListAdapter;
    /**
     * Latest parsed member response; the popup and both parameter builders index its data list by
     * adapter position, so positions always refer to this snapshot.
     */
    private ProjectMemberModel mProjectMemberModel;
    /**
     * Role picked in the open popup, as "1", "2" or "3"; reset from the member's current role each
     * time a popup opens, then changed by radio taps.
     */
    private String role = "1";//角色权限

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_member);

        // Views must be bound before either request is sent, because both success callbacks write
        // into them.
        findViewById();
        initData();
        // The join-request query sends the same project and user parameters as the member query
        // and fills list_request from the response's data list.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_JOIN_QUERY, getParams_1(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                GroupRequestModel groupRequestModel = GsonUtil.getInstance().fromJson(response, GroupRequestModel.class);
                // After a request is accepted, only the member list is reloaded; the request list
                // itself is not fetched again here.
                GroupRequestListAdapter adapter = new GroupRequestListAdapter(TeamMemberActivity.this, groupRequestModel.data, new GroupRequestListAdapter.OnAddClickListener() {
                    @Override
                    public void onClick() {
                        initData();
                    }
                });
                list_request.setAdapter(adapter);
                // Called after setAdapter so the height is measured from the rows just supplied.
                ListViewHeightUtil.setListViewHeightBasedOnChildren(list_request);
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * Posts the member query; on success it overwrites mProjectMemberModel and rebuilds the views.
     * It runs from onCreate and after every successful change.
     */
    private void initData() {
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_MEMBER_USER, getParams_1(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mProjectMemberModel = GsonUtil.getInstance().fromJson(response, ProjectMemberModel.class);
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * Project id comes from the intent extra and user id from the "user" preferences, each 0 when
     * absent, turned into strings by concatenation. Example: project 12 and user 5 give
     * {"project_id":"12","user_id":"5"}.
     */
    private Map<String, String> getParams_1() {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        map.put("user_id", "" + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0));
        return map;
    }

    /**
     * Sets up the title bar and binds the views the responses fill; the back arrow is routed to
     * onClick.
     */
    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("权限管理");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);

        image_head = (ImageView) findViewById(R.id.image_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        list_member = (ListView) findViewById(R.id.list_member);
        list_request = (SwipeListView) findViewById(R.id.list_request);

    }

    private void initView() {
        Glide.with(this).load(mProjectMemberModel.project_user.user_portrait).error(R.mipmap.morentouxiang0).into(image_head);
        tv_name.setText(mProjectMemberModel.project_user.user_name);
        mMemberListAdapter = new MemberListAdapter(this, mProjectMemberModel.data, mProjectMemberModel.role);
        mMemberListAdapter.setOnItemAddClickLitener(new MemberListAdapter.OnItemAddClickLitener() {
            @Override
            public void onItemAddClick(View view, final int position) {
                // A new popup layout is inflated on every tap, so each popup's listeners capture
                // their own position.
                View v = LayoutInflater.from(TeamMemberActivity.this).inflate(R.layout.window_add_project_member, null);
                CircleImageView img_head = (CircleImageView) v.findViewById(R.id.img_head);
                Glide.with(TeamMemberActivity.this).load(mProjectMemberModel.data.get(position).user_portrait).error(R.mipmap.morentouxiang0).into(img_head);
                TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
                tv_name.setText(mProjectMemberModel.data.get(position).user_name);
                RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radio);
                RadioButton radio1 = (RadioButton) v.findViewById(R.id.radio1);
                // Preselects the member's current role and syncs the role field to it; any value
                // outside 1 to 3 leaves no radio checked and keeps whatever role held before.
                switch (mProjectMemberModel.data.get(position).role) {
                    case 1:
                        radioGroup.check(R.id.radio1);
                        role = "1";
                        break;
                    case 2:
                        radioGroup.check(R.id.radio2);
                        role = "2";
                        break;
                    case 3:
                        radioGroup.check(R.id.radio3);
                        role = "3";
                        break;
                }
                // When the viewer's own role is 1, the first option is hidden. A member whose role
                // is already 1 still has it checked, so confirming without a change resends "1".
                if (mProjectMemberModel.role == 1) {
                    radio1.setVisibility(View.GONE);
                }
                // Attached after the preselection, so only later taps reach this listener.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        switch (i) {
                            case R.id.radio1:
                                role = "1";
                                break;
                            case R.id.radio2:
                                role = "2";
                                break;
                            case R.id.radio3:
                                role = "3";
                                break;
                        }
                    }
                });
                final TextView tv_invitation = (TextView) v.findViewById(R.id.tv_invitation);
                tv_invitation.setText("确认");
                final TextView tv_remove = (TextView) v.findViewById(R.id.tv_remove);
                tv_remove.setText("移除");
                tv_remove.setVisibility(View.VISIBLE);
                // Created focusable with full width and content height; it appears 60 dp higher
                // than a plain drop-down under the tapped view.
                final PopupWindow popupWindow = new PopupWindow(v,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // 设置透明背景
                popupWindow.setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));

                // popupWindow的显示位置，相对显示
                popupWindow.showAsDropDown(view, 0, -ConvertUtils.dp2px(TeamMemberActivity.this, 60F));
                // Dims the activity to 40% opacity while the popup shows; the dismiss listener
                // sets it back to fully opaque on any dismissal, including the dismiss() calls
                // after success.
                final WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.4f;
                getWindow().setAttributes(lp);
                // PopupWindow消失时恢复窗口透明度
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
                // Sends the role held at the moment of the tap. On success it shows a toast,
                // dismisses the popup and reloads members.
                tv_invitation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VolleyRequest.getInstance(TeamMemberActivity.this)
                                .postStringRequest(UrlUtil.UPDATE_ROLE, getUpParams(position), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        ToastUtils.showShortToastSafe(TeamMemberActivity.this, "修改成功");
                                        popupWindow.dismiss();
                                        initData();
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {

                                    }
                                });
                    }
                });

                // Removes the selected member from the project, then dismisses the popup and
                // reloads so the row disappears.
                tv_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VolleyRequest.getInstance(TeamMemberActivity.this)
                                .postStringRequest(UrlUtil.PROJECT_EXIT, getDelParams(position), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        ToastUtils.showShortToastSafe(TeamMemberActivity.this, "移除成功");
                                        popupWindow.dismiss();
                                        initData();
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {

                                    }
                                });
                    }
                });
            }
        });
        // The adapter is attached only after its item listener is set, so every row uses that
        // listener.
        list_member.setAdapter(mMemberListAdapter);
        ListViewHeightUtil.setListViewHeightBasedOnChildren(list_member);
    }

    /**
     * The key project_member_id carries the member's user_id. Example: project 12, role "2" and a
     * member with user_id 7 give {"project_id":"12","role":"2","project_member_id":"7"}.
     */
    private Map<String, String> getUpParams(int position) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        map.put("role", role);
        map.put("project_member_id", "" + mProjectMemberModel.data.get(position).user_id);
        return map;
    }

    /**
     * The removal also sends group_id, read from the intent as a string, next to the project id
     * and the member's user_id.
     */
    private Map<String, String> getDelParams(int position) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        map.put("groupid", getIntent().getStringExtra("group_id"));
        map.put("user_id", "" + mProjectMemberModel.data.get(position).user_id);
        return map;
    }

    /**
     * Only the back arrow is registered here, and it closes the activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
