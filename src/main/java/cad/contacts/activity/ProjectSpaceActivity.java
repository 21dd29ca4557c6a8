/*
 * Shows one project's space: the project's name and member count, a grid of its members, its
 * folders, and actions for the QR code, team information, member list, group chat, new folders,
 * and leaving or dissolving. The project id and chat group id come from the launching intent, and
 * the user id and phone come from the "user" preferences. onCreate sends the project request and
 * the member request; the folder query runs only after members arrive, because its parameters read
 * the current user's phone from that response, and its result feeds initView. The role from the
 * member response decides who gets folder menus and whether sign-out exits or dissolves. Leaving,
 * dissolving or returning from the chat all finish this screen with result 2.
 */
package cad.contacts.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.FolderModel;
import cad.common.model.FriendsModel;
import cad.common.model.ProjectMemberModel;
import cad.common.model.ProjectModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.QRCodeUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.DividerItemDecoration;
import cad.contacts.adapter.FolderListAdapter;
import cad.contacts.adapter.MemberGridAdapter;
import cad.my.adapter.StringListAdapter;
import cad.news.activity.ChatActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectSpaceActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Local on/off state of the do-not-disturb toggle; it is only flipped together with its icon
     * and is neither sent anywhere nor saved.
     */
    private boolean isXxmdr = false;
    private ImageView image_xxmdr;//消息免打扰
    private RecyclerView rcv_member;
    private MemberGridAdapter mMemberGridAdapter;
    /**
     * Set by the member request; folder queries read the user phone from it and the chat branch
     * merges its members, so those paths expect the response to have arrived.
     */
    private ProjectMemberModel mProjectMemberModel;
    /**
     * Set by the project request; supplies the title text and the extra handed to the team
     * information screen.
     */
    private ProjectModel mProjectModel;
    /**
     * Editor over mSharedPreferences, used to write the merged friends cache before opening the
     * chat.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences mSharedPreferences;
    private TextView tv_sign_out;
    private RecyclerView recyclerView;
    private FolderListAdapter mFolderListAdapter;
    private TextView tv_center;
    /**
     * Folders from the latest folder query; indexes here match adapter positions, so clicks and
     * deletes index straight into it.
     */
    private List<FolderModel.FolderBean> mFolderList;
    /**
     * Role from the member response; 0 unlocks the folder menu and turns sign-out into dissolving
     * the project, while any other value exits instead. It is -1 until that response arrives.
     */
    private int role = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_space);
        findViewById();
        // On success the title shows name and count, for example "Site A (4)"; errors are ignored
        // and the title stays blank.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_FIRST, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mProjectModel = GsonUtil.getInstance().fromJson(response, ProjectModel.class);
                tv_center.setText(mProjectModel.data.project_name + " (" + mProjectModel.data.count + ")");
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
        // Runs independently of the project request, so the two responses may arrive in either
        // order.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_MEMBER_USER, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mProjectMemberModel = GsonUtil.getInstance().fromJson(response, ProjectMemberModel.class);
                role=mProjectMemberModel.role;
                // Appends the current user's own entry to the member list so the grid, and the
                // later friends merge, include them.
                mProjectMemberModel.data.add(mProjectMemberModel.project_user);
                rcv_member.setLayoutManager(new GridLayoutManager(ProjectSpaceActivity.this, 5, GridLayoutManager.VERTICAL, false));
                // The adapter also receives the project id as a string and the role.
                mMemberGridAdapter = new MemberGridAdapter(ProjectSpaceActivity.this, mProjectMemberModel.data,getIntent().getIntExtra("project_id",0)+"",role);
                rcv_member.setAdapter(mMemberGridAdapter);
                ViewGroup.LayoutParams rcv_member_params = rcv_member.getLayoutParams();
                // Sizes the grid to its row count at 90 dp per row of 5; for example 7 members
                // give (7 - 1) / 5 = 1, so 2 rows and 180 dp, while 5 members give 1 row.
                if (rcv_member.getAdapter().getItemCount() > 0) {
                    int num = (rcv_member.getAdapter().getItemCount() - 1) / 5;
                    rcv_member_params.height = (num + 1) * ConvertUtils.dp2px(ProjectSpaceActivity.this, 90);
                } else {
                    rcv_member_params.height = 0;
                }
                rcv_member.setLayoutParams(rcv_member_params);
                // Only role 0 relabels sign-out to dissolve the group; other roles keep the
                // layout's label.
                if (role==0) {
                    tv_sign_out.setText("解散该组");
                }
                // Nested in the member callback because getQueryParams reads project_user from
                // mProjectMemberModel, which is set just above.
                VolleyRequest.getInstance(ProjectSpaceActivity.this).postStringRequest(UrlUtil.FOLDER_QUERY, getQueryParams(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        FolderModel folderModel = GsonUtil.getInstance().fromJson(response, FolderModel.class);
                        mFolderList = folderModel.data;
                        initView();
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * 项目及用户参数
     * @return
     */
    private Map<String, String> getParams_2() {
        // A missing project_id extra becomes 0 and a missing stored user id becomes 0; both are
        // sent as decimal strings.
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }
    private Map<String, String> getQueryParams() {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        // Reads project_user, so this may only be called once the member response has been stored.
        map.put("user_phone", mProjectMemberModel.project_user.user_phone);
        return map;
    }
    /**
     * Row chosen in the list dialog; it is a field so the confirm listener can read it. Each
     * dialog starts it at 0.
     */
    private int position = 0;
    /**
     * Caches views and wires this activity as the click listener for the back arrow, the toggle
     * and the action rows; it runs before the requests so their callbacks find tv_center,
     * rcv_member and recyclerView.
     */
    private void findViewById() {
        mSharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        tv_center = findViewById(R.id.tv_center);
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        rcv_member = findViewById(R.id.rcv_member);
        image_xxmdr = findViewById(R.id.image_xxmdr);
        image_xxmdr.setOnClickListener(this);
        findViewById(R.id.linear_qr_code).setOnClickListener(this);
        findViewById(R.id.linear_project_team_information).setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
        findViewById(R.id.linear_create_folder).setOnClickListener(this);
        findViewById(R.id.ll_member).setOnClickListener(this);
        findViewById(R.id.ll_chat_record).setOnClickListener(this);
        tv_sign_out = findViewById(R.id.tv_sign_out);
        tv_sign_out.setOnClickListener(this);
    }
    /**
     * 文件夹内文件查询参数
     * @return
     */
    private Map<String, String> getFolderParams(int position) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("user_phone", mProjectMemberModel.project_user.user_phone);
        // Folder names double as the path sent to the server, so position must be valid in the
        // current mFolderList.
        map.put("folder_path", mFolderList.get(position).folder_name);
        return map;
    }
    /**
     * Binds mFolderList to a new adapter and sizes the list; it runs again after a folder is
     * created to rebuild with the refreshed list.
     */
    private void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mFolderListAdapter = new FolderListAdapter(this, mFolderList);
        recyclerView.setAdapter(mFolderListAdapter);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // 50 dp per folder plus 1 px for each gap between rows; for example 3 folders give 150 dp
        // + 2 px.
        params.height = recyclerView.getAdapter().getItemCount() * ConvertUtils.dp2px(this, 50) + (recyclerView.getAdapter().getItemCount() - 1) * 1;
        recyclerView.setLayoutParams(params);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // One divider for the list, however often initView rebuilds it.
        if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mFolderListAdapter.setOnItemClickLitener(new FolderListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Files in the tapped folder are fetched first; FolderActivity starts only on
                // success, receiving the raw response string as "data" along with the folder name,
                // phone, ids and role.
                VolleyRequest.getInstance(ProjectSpaceActivity.this).postStringRequest(UrlUtil.FILE_QUERY, getFolderParams(position), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        Intent intent = new Intent(ProjectSpaceActivity.this, FolderActivity.class);
                        intent.putExtra("data", response);
                        intent.putExtra("path", mFolderList.get(position).folder_name);
                        intent.putExtra("user_phone", mProjectMemberModel.project_user.user_phone);
                        intent.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                        intent.putExtra("group_id",  getIntent().getStringExtra("group_id"));
                        intent.putExtra("role", role);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }
        });
        mFolderListAdapter.setOnDeleteClickLitener(new FolderListAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(View view, int position) {
                // Only role 0 gets the menu; every other role sees a short permission toast.
                if (role==0) {
                    List<String> stringList = new ArrayList<>();
                    // The first two folders offer only copy; from the third on, copy and delete
                    // are offered, so dialog index 1 means delete.
                    if (position < 2) {
                        stringList.add("复制到");
                    } else {
                        stringList.add("复制到");
                        stringList.add("删除");
                    }
                    showDialog(stringList, position);
                }else {
                    ToastUtils.showShortToastSafe(ProjectSpaceActivity.this, "权限不足");
                }
            }
        });
    }
    /**
     * 弹出列表Dialog
     * @param list
     */
    private void showDialog(List<String> list,int folderPosition) {
        // Shows the option list for one folder, where folderPosition is that folder's index in
        // mFolderList.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(v);
        Window dialogWindow = dialog.getWindow();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The width is written into the window's attribute object before show; for example a 1080
        // px wide display gives 864 px.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dialog.show();
        final ListView listView = v.findViewById(R.id.listView);
        LinearLayout linearLayout = v.findViewById(R.id.linear_list);
        // Lists of at most two options get a fixed 100 dp container.
        if (list.size() <= 2) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(this, 100));
            linearLayout.setLayoutParams(params);
        }
        final StringListAdapter adapter = new StringListAdapter(this, list);
        listView.setAdapter(adapter);
        // Each menu starts on copy, so a choice left from another folder's menu does not act here.
        position = 0;
        adapter.setChangeColor(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.setChangeColor(i);
                // A tap only records and highlights the choice; nothing runs until the confirm
                // button.
                position = i;
            }
        });
        Button btn_determine = v.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 shows a not-supported toast and 1 sends the delete request for folderPosition;
                // either way the dialog is dismissed at once, before any response.
                switch (position) {
                    case 0:
                        ToastUtils.showShortToastSafe(ProjectSpaceActivity.this, "暂不支持文件夹移动");
                        break;
                    case 1:
                        VolleyRequest.getInstance(ProjectSpaceActivity.this).postStringRequest(UrlUtil.DEL_FOLDER, getDelFolderParams(folderPosition), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                ToastUtils.showShortToastSafe(ProjectSpaceActivity.this, "删除成功");
                                // The row is removed from the list before the adapter is told, so
                                // the adapter's count matches its data.
                                mFolderList.remove(folderPosition);
                                mFolderListAdapter.notifyItemRemoved(folderPosition);
                                // Rows after the removed one shift up and need rebinding; for
                                // example deleting index 2 of 5 leaves 4 and refreshes 2 rows
                                // starting at 2, and deleting the last row leaves nothing after
                                // it.
                                if (folderPosition != mFolderList.size()) { // 如果移除的是最后一个，忽略
                                    mFolderListAdapter.notifyItemRangeChanged(folderPosition, mFolderList.size() - folderPosition);
                                }
                                // The same height formula as initView, recomputed for the shorter
                                // list.
                                ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                                params.height = recyclerView.getAdapter().getItemCount() * ConvertUtils.dp2px(ProjectSpaceActivity.this, 50) + (recyclerView.getAdapter().getItemCount() - 1) * 1;
                                recyclerView.setLayoutParams(params);
                            }

                            @Override
                            public void onError(VolleyError volleyError) {

                            }
                        });
                        break;
                }
                dialog.dismiss();
            }
        });
        ImageView image_guanbi = v.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    private Map<String, String> getDelFolderParams(int j) {
        Map<String, String> map = new HashMap<>();
        // The phone here comes from preferences rather than the member response, and folder_path
        // is sent empty as when creating a folder.
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone", ""));
        map.put("folder_name", mFolderList.get(j).folder_name);
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("folder_path", "");
        return map;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_create_folder:
                // The request needs the member response; before it the tap does nothing.
                if (mProjectMemberModel == null) break;
                // The no-argument showDialog opens the folder name input, not the option list.
                showDialog();
                break;
            case R.id.image_left:
                finish();
                break;
            case R.id.image_xxmdr://消息免打扰
                // Swaps the icon and flips the local flag; nothing else reads the flag in this
                // class.
                if (isXxmdr) {
                    image_xxmdr.setImageResource(R.mipmap.guan1);
                    isXxmdr = false;
                } else {
                    image_xxmdr.setImageResource(R.mipmap.kai1);
                    isXxmdr = true;
                }
                break;
            case R.id.linear_qr_code://群聊二维码
                View v1 = LayoutInflater.from(this).inflate(R.layout.dialog_qr_code, null);
                final Dialog dialog1 = new Dialog(this, R.style.dialog);
                dialog1.setContentView(v1);
                dialog1.show();
                ImageView image_qr_code = v1.findViewById(R.id.image_qr_code);
                //二维码内容为"D+"加上project_id
                image_qr_code.setImageBitmap(QRCodeUtil.createImage2("D+"+getIntent().getIntExtra("project_id", 0), ConvertUtils.dp2px(this, 180), ConvertUtils.dp2px(this, 180)));
                ImageView image_guanbi = v1.findViewById(R.id.image_guanbi);
                image_guanbi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog1.dismiss();
                    }
                });
                TextView tv_qr_code = v1.findViewById(R.id.tv_qr_code);
                tv_qr_code.setText("扫一扫上面的二维码，加入该群");
                break;
            case R.id.linear_project_team_information:
                // The information screen shows the project response; before it the tap does nothing.
                if (mProjectModel == null) break;
                Intent intent_2 = new Intent(this, ProjectTeamInformationActivity.class);
                // The whole project model goes in as an extra, so it must be Serializable or
                // Parcelable for putExtra to accept it.
                intent_2.putExtra("data", mProjectModel);
                startActivity(intent_2);
                break;
            case R.id.ll_member://群成员
                Intent intent = new Intent(this, TeamMemberActivity.class);
                intent.putExtra("project_id", getIntent().getIntExtra("project_id", 0));
                intent.putExtra("group_id", getIntent().getStringExtra("group_id"));
                startActivity(intent);
                break;
            case R.id.ll_chat_record://群聊天记录
                // The merge below needs the member response; before it the tap does nothing.
                if (mProjectMemberModel == null) break;
                FriendsModel mFriendsModel;
                // The friends cache is JSON under "friends" in the "user" preferences; when it is
                // missing or empty a new FriendsModel is used.
                String str_friend = mSharedPreferences.getString("friends", "");
                if (!TextUtils.isEmpty(str_friend)) {
                    mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                } else {
                    mFriendsModel = new FriendsModel();
                }
                // For each member, scanning stops at a friend with the same phone; reaching the
                // last friend without a match appends the member; for example friends [A, B] and
                // members [B, C] add only C.
                if (mFriendsModel.data.size() > 0) {
                    // 把尚未在好友缓存中的项目成员补充进去
                    for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                        for (int j = 0; j < mFriendsModel.data.size(); j++) {
                            if (mProjectMemberModel.data.get(i).user_phone.equals(mFriendsModel.data.get(j).user_phones)) {
                                break;
                            }
                            if (j == mFriendsModel.data.size() - 1) {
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
                    // With an empty cache every member is copied in.
                    for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                        FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                        friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                        friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                        friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                        mFriendsModel.data.add(friendBean);
                    }
                }
                // commit writes synchronously, so the merged cache is stored before ChatActivity
                // starts.
                editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                editor.commit();
                // Opens the group chat with the group id as userId and chat type 2; request code 2
                // brings its return to onActivityResult, which closes this screen.
                startActivityForResult(new Intent(this, ChatActivity.class).putExtra("userId", getIntent().getStringExtra("group_id")).putExtra("chatType", 2).putExtra("project_id", getIntent().getIntExtra("project_id", 0)).putExtra("name", getIntent().getStringExtra("project_name")), 2);
                break;
            case R.id.tv_sign_out://退出或解散该组
                // Non-zero roles exit the project; role 0 dissolves it.
                if (role!=0) {
                    VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_EXIT, getDelParams(), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            ToastUtils.showShortToastSafe(ProjectSpaceActivity.this, "退出成功");
                            try {
                                // After the server confirms the exit, the user also leaves the
                                // chat group; a HyphenateException is only printed and the exit
                                // still completes.
                                EMClient.getInstance().groupManager().leaveGroup(getIntent().getStringExtra("group_id"));
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                            // Result 2 tells the caller this project was left, and is set before
                            // finish so the caller receives it.
                            setResult(2);
                            finish();
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });
                }else {
                    VolleyRequest.getInstance(this).postStringRequest(UrlUtil.PROJECT_DEL, getDelParams(), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            ToastUtils.showShortToastSafe(ProjectSpaceActivity.this, "解散成功");
                            // Dissolving sends the same parameters as exiting but skips the chat
                            // group call.
                            setResult(2);
                            finish();
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });
                }
                break;
        }
    }
    /**
     * Shared by exit and dissolve; a missing group_id extra is sent as a null value and a missing
     * stored phone as "".
     */
    private Map<String, String> getDelParams() {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("groupid", getIntent().getStringExtra("group_id"));
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone", ""));
        return map;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(2);
        finish();
    }

    /**
     * 弹出输入框Dialog
     */
    private void showDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(v);
        Window dialogWindow = dialog.getWindow();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dialog.show();
        final EditText dialog_edit = v.findViewById(R.id.dialog_edit);
        Button dialog_btn_determine = v.findViewById(R.id.dialog_btn_determine);
        dialog_btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is ignored and the dialog stays open.
                if (!TextUtils.isEmpty(dialog_edit.getText().toString())) {
                    VolleyRequest.getInstance(ProjectSpaceActivity.this).postStringRequest(UrlUtil.CREATE_FOLDER, getCreateFolder(dialog_edit.getText().toString()), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            // After creation the whole folder list is queried again and initView
                            // rebuilds the adapter, so the new folder appears where the server
                            // places it.
                            VolleyRequest.getInstance(ProjectSpaceActivity.this).postStringRequest(UrlUtil.FOLDER_QUERY, getQueryParams(), new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    FolderModel folderModel = GsonUtil.getInstance().fromJson(response, FolderModel.class);
                                    mFolderList = folderModel.data;
                                    initView();
                                }

                                @Override
                                public void onError(VolleyError volleyError) {

                                }
                            });
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });
                    // Dismissed as soon as the request is queued, before any response.
                    dialog.dismiss();
                }
            }
        });
        ImageView image_guanbi = v.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Builds the create request with the folder name from the input; folder_path is sent empty and
     * the phone comes from the member response.
     */
    private Map<String, String> getCreateFolder(String name) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getIntExtra("project_id", 0) + "");
        map.put("folder_path", "");
        map.put("folder_name", name);
        map.put("user_phone", mProjectMemberModel.project_user.user_phone);
        return map;
    }
}
