/*
 * Shows the chat conversation list from Hyphenate's EaseUI inside the messages tab and opens
 * ChatActivity when a conversation is tapped. onViewCreated styles the title, reads the "user"
 * preferences and wires pull-to-refresh, then initData() creates the list fragment and puts it
 * into R.id.container. The tap handler names the chat from two JSON caches in those preferences.
 * "projects" holds the group ids that identify project group chats, and "friends" holds the phones
 * that identify one-to-one chats. For a project group it first fetches the project's members and
 * merges them into the "friends" cache before opening the chat.
 */
package cad.news.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.FriendsModel;
import cad.common.model.ProjectMemberModel;
import cad.common.model.ProjectsModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.news.activity.ChatActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.ui.EaseConversationListFragment;

import java.util.HashMap;
import java.util.Map;

/*
 * 消息
 * */
public class NewsPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Created in initData(); the refresh listener calls into it, so initData() must run before any
     * pull-to-refresh.
     */
    private EaseConversationListFragment conversationListFragment;

    /**
     * The "user" preferences and their editor, opened in onViewCreated and used by the tap handler
     * to read and rewrite the cached lists.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSharedPreferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        // The title bar is styled in code, with a white left-aligned "消息" label on a blue
        // background.
        RelativeLayout title_layout = view.findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        TextView tv_left = view.findViewById(R.id.tv_left);
        tv_left.setText("消息");
        tv_left.setTextColor(Color.parseColor("#FFFFFF"));
        tv_left.setVisibility(View.VISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorBlueText));
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped right after asking the list to refresh; no
                        // completion callback is awaited.
                        conversationListFragment.refresh();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
        initData();
    }

    private Map<String, String> getParams(int project_id) {
        Map<String, String> map = new HashMap();
        map.put("project_id", "" + project_id);
        // user_id comes from preferences as text, "0" when missing.
        map.put("user_id", getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }

    /**
     * 初始化会话列表
     */
    public void initData() {
        //会话列表控件
        conversationListFragment = new EaseConversationListFragment();
        //会话列表行点击事件
        conversationListFragment.setConversationListItemClickListener(new EaseConversationListFragment.EaseConversationListItemClickListener() {
            @Override
            public void onListItemClicked(EMConversation conversation) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId", conversation.getUserName());
                // Group conversations are passed with chatType 2 and others with 1; userId is the
                // conversation id, either a group id or a peer's phone.
                intent.putExtra("chatType", conversation.isGroup() ? 2 : 1);
                String str_project = mSharedPreferences.getString("projects", "");
                if (!TextUtils.isEmpty(str_project)) {
                    ProjectsModel mProjectsModel = GsonUtil.getInstance().fromJson(str_project, ProjectsModel.class);
                    // Projects are matched by their chat group id; only the first match is used,
                    // because of the break after its request is posted.
                    for (int j = 0; j < mProjectsModel.data.size(); j++) {
                        if (conversation.getUserName().equals(mProjectsModel.data.get(j).group_id)) {
                            intent.putExtra("project_id", mProjectsModel.data.get(j).project_id);
                            intent.putExtra("name", mProjectsModel.data.get(j).project_name);
                            // For a project group, the chat is started from this callback after
                            // the member list has been cached.
                            VolleyRequest.getInstance(getActivity()).postStringRequest(UrlUtil.PROJECT_MEMBER_USER, getParams(mProjectsModel.data.get(j).project_id), new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    //成员列表
                                    ProjectMemberModel mProjectMemberModel = GsonUtil.getInstance().fromJson(response, ProjectMemberModel.class);
                                    // project_user is returned apart from data and is appended so
                                    // it is cached along with the other members.
                                    mProjectMemberModel.data.add(mProjectMemberModel.project_user);

                                    String str_friend = mSharedPreferences.getString("friends", "");
                                    FriendsModel mFriendsModel;
                                    if (!TextUtils.isEmpty(str_friend)) {
                                        mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                                    } else {
                                        mFriendsModel = new FriendsModel();
                                    }

                                    // Each member is compared with every cached friend by phone,
                                    // and the inner loop adds the member only on reaching the last
                                    // friend without a match. Because the list grows as members
                                    // are added, later duplicates are caught too. With friends [A,
                                    // B] and members [B, C, C], B matches at j=1, the first C
                                    // reaches j=1 with no match and is added, and the second C
                                    // matches at j=2.
                                    if (mFriendsModel.data.size() > 0) {
                                        //把尚未缓存的成员加入好友缓存
                                        for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                                            for (int j = 0; j < mFriendsModel.data.size(); j++) {
                                                if (mProjectMemberModel.data.get(i).user_phone.equals(mFriendsModel.data.get(j).user_phones)) {
                                                    break;
                                                } else {
                                                    if (j == (mFriendsModel.data.size() - 1)) {
                                                        FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                                        friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                                                        friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                                                        friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                                                        mFriendsModel.data.add(friendBean);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // With an empty cache, every member is added as is,
                                        // without the duplicate check.
                                        for (int i = 0; i < mProjectMemberModel.data.size(); i++) {
                                            FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                            friendBean.user_names = mProjectMemberModel.data.get(i).user_name;
                                            friendBean.user_phones = mProjectMemberModel.data.get(i).user_phone;
                                            friendBean.user_portraits = mProjectMemberModel.data.get(i).user_portrait;
                                            mFriendsModel.data.add(friendBean);
                                        }
                                    }
                                    // commit() writes the merged cache synchronously, so it is
                                    // stored before the chat screen starts.
                                    editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                                    editor.commit();
                                    // The user may have left the screen before the members came.
                                    if (!isAdded()) return;
                                    startActivity(intent);
                                }

                                @Override
                                public void onError(VolleyError volleyError) {

                                }
                            });
                            break;
                        }
                    }
                }

                // One-to-one conversations are named by matching the conversation id against
                // cached friend phones; with no match, no chat is opened from here.
                String str_friend = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("friends", "");

                if (!TextUtils.isEmpty(str_friend)) {
                    FriendsModel mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                    for (int j = 0; j < mFriendsModel.data.size(); j++) {
                        if (conversation.getUserName().equals(mFriendsModel.data.get(j).user_phones)) {
                            intent.putExtra("name", mFriendsModel.data.get(j).user_names);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            }
        });
        conversationListFragment.onHiddenChanged(true);
        // The list goes through the activity's fragment manager into R.id.container;
        // commitAllowingStateLoss lets the transaction run even after the activity's state has
        // been saved.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, conversationListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {

    }

}
