/*
 * Shows the user's project groups in three lists: invitations, groups the user created, and groups
 * the user joined. The lists are filled by one POST to PROJECT_COLLECTION that sends the user_id
 * stored in the "user" preferences. onCreate binds the views first; initView runs only from the
 * request's success callback, because every adapter reads mMyProjectTeamModel. Tapping an
 * invitation appends that project to the stored "projects" JSON and closes the screen. Tapping a
 * group fetches its members, merges them by phone into the stored "friends" JSON, then opens
 * ChatActivity for that group.
 */
package cad.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.FriendsModel;
import cad.common.model.MyProjectTeamModel;
import cad.common.model.ProjectMemberModel;
import cad.common.model.ProjectsModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.ListViewHeightUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.DividerItemDecoration;
import cad.contacts.adapter.ProjectInvitationAdapter;
import cad.contacts.adapter.ProjectListAdapter;
import cad.news.activity.ChatActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class MyProjectTeamActivity extends Activity implements View.OnClickListener {

    private RecyclerView list_yaoqing;
    private ListView list_create, list_participation;
    private TextView tv_create, tv_participate;
    private ProjectListAdapter mProjectListAdapter;
    private ProjectListAdapter mProjectListAdapter2;
    private ProjectInvitationAdapter mProjectInvitationAdapter;
    /**
     * Parsed server response, null until the PROJECT_COLLECTION request succeeds; the click
     * listeners index its three lists by the tapped position.
     */
    private MyProjectTeamModel mMyProjectTeamModel;
    /**
     * Both point at the "user" preferences file; the editor is made once in findViewById and
     * reused for every write of "projects" and "friends".
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_project_team);
        // Views and the preferences editor must exist before the request is sent, because
        // initView, run later from the callback, uses both.
        findViewById();
        initData();
    }

    private void initData() {
        // The call is asynchronous: onCreate returns at once, and the lists are built only after
        // the body has been parsed.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_COLLECTION, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mMyProjectTeamModel = GsonUtil.getInstance().fromJson(response, MyProjectTeamModel.class);
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * Request body for PROJECT_COLLECTION with one field: the stored user_id as a decimal string,
     * e.g. a stored 42 becomes "42", and "0" when no id is stored.
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }

    /**
     * Besides binding views, this opens the "user" preferences and their editor, and routes the
     * back arrow to onClick, which finishes the activity.
     */
    private void findViewById() {
        mSharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = findViewById(R.id.tv_center);
        tv_center.setText("我的项目组");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);

        list_yaoqing = findViewById(R.id.list_yaoqing);
        list_create = findViewById(R.id.list_create);
        list_participation = findViewById(R.id.list_participation);
        tv_create = findViewById(R.id.tv_create);
        tv_participate = findViewById(R.id.tv_participate);
    }

    /**
     * Every adapter is built directly on the model's lists, so a position passed to a listener is
     * an index into the same list the row came from.
     */
    private void initView() {
        mProjectInvitationAdapter = new ProjectInvitationAdapter(this, mMyProjectTeamModel.dataInvitation);
        list_yaoqing.setLayoutManager(new LinearLayoutManager(this));
        list_yaoqing.setAdapter(mProjectInvitationAdapter);
        list_yaoqing.setItemAnimator(new DefaultItemAnimator());
        list_yaoqing.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The RecyclerView gets a fixed height from its item count: if dp2px returns 120 and there
        // are 3 invitations, the height is 120*3+3 = 363 px.
        ViewGroup.LayoutParams params = list_yaoqing.getLayoutParams();
        // 60dp per row plus one pixel per divider
        params.height = ConvertUtils.dp2px(this, 60.0F) * mProjectInvitationAdapter.getItemCount() + mProjectInvitationAdapter.getItemCount();
        list_yaoqing.setLayoutParams(params);
        mProjectInvitationAdapter.setOnItemClickLitener(new ProjectInvitationAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Starts from the saved projects list, or from an empty model when none is stored,
                // so the new entry is added after what is already saved.
                String projects = mSharedPreferences.getString("projects", "");
                ProjectsModel mProjectsModel;
                if (!TextUtils.isEmpty(projects)) {
                    mProjectsModel = GsonUtil.getInstance().fromJson(projects, ProjectsModel.class);
                } else {
                    mProjectsModel = new ProjectsModel();
                }
                // Copies four fields of the tapped invitation into a new entry. The entry is
                // appended without checking for one with the same project_id.
                ProjectsModel.ProjectBean projectBean = new ProjectsModel.ProjectBean();
                projectBean.group_id = mMyProjectTeamModel.dataInvitation.get(position).group_id;
                projectBean.project_id = mMyProjectTeamModel.dataInvitation.get(position).project_id;
                projectBean.project_name = mMyProjectTeamModel.dataInvitation.get(position).project_name;
                projectBean.project_portrait = mMyProjectTeamModel.dataInvitation.get(position).project_portrait;
                mProjectsModel.data.add(projectBean);
                editor.putString("projects", GsonUtil.getInstance().toJson(mProjectsModel));
                // commit writes synchronously, so the updated list is stored before finish closes
                // the screen.
                editor.commit();
                finish();
            }
        });
        // Each header is hidden when its list is empty; otherwise it shows the count, e.g. two
        // created groups give "我创建的项目组（ 2 ）".
        if (mMyProjectTeamModel.dataCreate.size() == 0) {
            tv_create.setVisibility(View.GONE);
        } else {
            tv_create.setText("我创建的项目组（ " + mMyProjectTeamModel.dataCreate.size() + " ）");
        }
        if (mMyProjectTeamModel.dataParticipate.size() == 0) {
            tv_participate.setVisibility(View.GONE);
        } else {
            tv_participate.setText("我参与的项目组（ " + mMyProjectTeamModel.dataParticipate.size() + " ）");
        }
        mProjectListAdapter = new ProjectListAdapter(this, mMyProjectTeamModel.dataCreate, 1);
        list_create.setAdapter(mProjectListAdapter);
        // Runs after setAdapter, so the helper receives the list with its adapter already set.
        ListViewHeightUtil.setListViewHeightBasedOnChildren(list_create);
        list_create.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Asks PROJECT_MEMBER_USER for the members of the tapped group, sending its
                // project_id and the stored user_id (see getParams).
                VolleyRequest.getInstance(MyProjectTeamActivity.this).postStringRequest(UrlUtil.PROJECT_MEMBER_USER, getParams(mMyProjectTeamModel.dataCreate.get(i).project_id), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        ProjectMemberModel mProjectMemberModel = GsonUtil.getInstance().fromJson(response, ProjectMemberModel.class);
                        // project_user is appended to the member list, so it is merged into
                        // friends along with the other members.
                        mProjectMemberModel.data.add(mProjectMemberModel.project_user);
                        FriendsModel mFriendsModel;
                        String str_friend = mSharedPreferences.getString("friends", "");
                        if (!TextUtils.isEmpty(str_friend)) {
                            mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                        } else {
                            mFriendsModel = new FriendsModel();
                        }
                        // With saved friends, each member is compared by phone with every friend.
                        // On a match the inner loop stops; on reaching the last friend without a
                        // match, it appends the member and stops. A member appended this way
                        // enlarges the list, so a later member with the same phone will match it.
                        // Example: friends [p1], members [p1, p2]. p1 matches; p2 fails at j=0,
                        // which is the last index, so it is appended, giving [p1, p2].
                        if (mFriendsModel.data.size() > 0) {
                            for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                                for (int j = 0; j < mFriendsModel.data.size(); j++) {
                                    if (mProjectMemberModel.data.get(i).user_phone.equals(mFriendsModel.data.get(j).user_phones)) {
                                        break;
                                    } else if (j == mFriendsModel.data.size() - 1) {
                                        FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                        friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                                        friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                                        friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                                        mFriendsModel.data.add(friendBean);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // With no saved friends, every member is copied with no phone
                            // comparison.
                            for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                                FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                                friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                                friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                                mFriendsModel.data.add(friendBean);
                            }
                        }
                        // The merged list replaces the stored "friends" JSON before the chat
                        // opens.
                        editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                        editor.commit();
                        // The loop counters above are scoped to their loops, so i here is the
                        // tapped row again. Request code 2 brings the return from this chat
                        // through onActivityResult.
                        startActivityForResult(new Intent(MyProjectTeamActivity.this, ChatActivity.class).putExtra("userId", mMyProjectTeamModel.dataCreate.get(i).group_id).putExtra("chatType", 2).putExtra("project_id", mMyProjectTeamModel.dataCreate.get(i).project_id).putExtra("name", mMyProjectTeamModel.dataCreate.get(i).project_name), 2);
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }
        });
        // Follows the same flow as the created list, with two differences: the chat is opened with
        // plain startActivity, and it carries an extra "type" of 1.
        mProjectListAdapter2 = new ProjectListAdapter(this, mMyProjectTeamModel.dataParticipate, 2);
        list_participation.setAdapter(mProjectListAdapter2);
        ListViewHeightUtil.setListViewHeightBasedOnChildren(list_participation);
        list_participation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                VolleyRequest.getInstance(MyProjectTeamActivity.this).postStringRequest(UrlUtil.PROJECT_MEMBER_USER, getParams(mMyProjectTeamModel.dataParticipate.get(i).project_id), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        ProjectMemberModel mProjectMemberModel = GsonUtil.getInstance().fromJson(response, ProjectMemberModel.class);
                        mProjectMemberModel.data.add(mProjectMemberModel.project_user);
                        FriendsModel mFriendsModel;
                        String str_friend = mSharedPreferences.getString("friends", "");
                        if (!TextUtils.isEmpty(str_friend)) {
                            mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                        } else {
                            mFriendsModel = new FriendsModel();
                        }
                        if (mFriendsModel.data.size() > 0) {
                            for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                                for (int j = 0; j < mFriendsModel.data.size(); j++) {
                                    if (mProjectMemberModel.data.get(i).user_phone.equals(mFriendsModel.data.get(j).user_phones)) {
                                        break;
                                    } else if (j == mFriendsModel.data.size() - 1) {
                                        FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                        friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                                        friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                                        friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                                        mFriendsModel.data.add(friendBean);
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                                FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                                friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                                friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                                mFriendsModel.data.add(friendBean);
                            }
                        }
                        editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                        editor.commit();
                        // Started without a result, so returning from this chat does not reach
                        // onActivityResult and this screen stays open.
                        startActivity(new Intent(MyProjectTeamActivity.this, ChatActivity.class).putExtra("userId", mMyProjectTeamModel.dataParticipate.get(i).group_id).putExtra("chatType", 2).putExtra("project_id", mMyProjectTeamModel.dataParticipate.get(i).project_id).putExtra("name", mMyProjectTeamModel.dataParticipate.get(i).project_name).putExtra("type", 1));
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });

            }
        });
    }

    /**
     * Request body for PROJECT_MEMBER_USER: project_id and the stored user_id, both as decimal
     * strings, with "0" when no user_id is stored.
     */
    private Map<String, String> getParams(int project_id) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", project_id + "");
        map.put("user_id", getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }

    /**
     * Only the back arrow is registered with this listener; any other id falls through the switch
     * and nothing happens.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }

    /**
     * Only the chat started from the created list is launched for a result. Whatever result comes
     * back, this screen reports 2 to its own caller and closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(2);
        finish();
    }
}
