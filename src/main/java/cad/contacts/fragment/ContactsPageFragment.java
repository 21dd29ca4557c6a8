/*
 * Runs the contacts page: a header with a title and two buttons, three entry rows, a badge
 * counting pending friend requests, and a friend list sorted by pinyin initial. Once onViewCreated
 * has bound the views, onStart opens the "user" preferences and fires the refresh listener. That
 * listener sends two POSTs: the friend list is merged into the JSON kept under "friends" in
 * preferences and then shown through initView, while the request count drives the badge, the
 * host's OnNewFriendListener and the spinner. initView also registers a chat-SDK contact listener:
 * an invitation posts to the handler, which runs a refresh again, and an accepted invite fetches
 * that user's profile and appends it to the stored friends. onDestroy clears that listener.
 */
package cad.contacts.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.ContactsModel;
import cad.common.model.FriendRequestModel;
import cad.common.model.FriendsModel;
import cad.common.utils.CharacterParser;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.PinyinComparator;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.contacts.activity.AddFriendActivity;
import cad.contacts.activity.MyProjectTeamActivity;
import cad.contacts.activity.NewFriendActivity;
import cad.contacts.activity.PhoneBookActivity;
import cad.contacts.activity.SaoYiSaoActivity;
import cad.contacts.activity.SearchActivity;
import cad.contacts.adapter.ContactsListAdapter;
import cad.news.activity.ChatActivity;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.EMContactListener;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人
 */

public class ContactsPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in findViewById; the handler, the scroll listener and both refresh callbacks use it,
     * so it must be set before onStart runs the first refresh.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    /**
     * Created in initView; orders ContactsModel entries by their section letter for the adapter.
     */
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    /**
     * Rows shown by the list, rebuilt from data on every successful friend-list response; item
     * clicks read phone and name from it by position.
     */
    private List<ContactsModel> SourceDateList;
    /**
     * Latest friend list from the server, replaced on each refresh; the list shows this, not the
     * merged copy kept in preferences.
     */
    private List<FriendsModel.FriendBean> data;
    private ContactsListAdapter adapter;
    /**
     * Both are assigned in onStart and used by the network callbacks to read and write the
     * "friends" JSON string in the "user" file.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Badge on the new-friend row; hidden when there are zero pending requests, otherwise it shows
     * the count as text.
     */
    private BGABadgeTextView tv_new_friend;
    /**
     * Starts as an empty model and is replaced by each successful request-count response; the
     * new-friend row passes it to NewFriendActivity.
     */
    private FriendRequestModel mFriendRequestModel = new FriendRequestModel();
    private OnNewFriendListener onNewFriendListener;

    /**
     * Lets the host learn the pending friend-request count after every refresh, for example to
     * badge a tab.
     */
    public interface OnNewFriendListener {
        void onNewFriend(int n);
    }

    public void setOnNewFriendListener(OnNewFriendListener onNewFriendListener) {
        this.onNewFriendListener = onNewFriendListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViewById(view);
    }

    private void getFriendRequest() {
        // Posts the user id to the friend-request endpoint and updates only the badge; unlike the
        // copy inside the refresh listener, it neither notifies the host nor touches the spinner.
        VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.FRIENDS_REQUEST, getParams(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mFriendRequestModel = GsonUtil.getInstance().fromJson(response, FriendRequestModel.class);

                if (mFriendRequestModel.data.size() == 0) {
                    tv_new_friend.hiddenBadge();
                } else {
                    tv_new_friend.isShowBadge();
                    tv_new_friend.showTextBadge(mFriendRequestModel.data.size() + "");
                }
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * Body shared by the friend-list and friend-request calls.
     */
    private Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // The id is stored as an int in the "user" preferences and defaults to 0 when absent, so a
        // missing login sends "0".
        params.put("user_id", getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0) + "");
        return params;
    }

    private void findViewById(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorBlueText));//设置刷新图标颜色
        // The same listener object is called directly from onStart and from the handler, so a
        // swipe, a start and an invitation all run one refresh path.
        swipeRefreshLayout.setOnRefreshListener(listener);

        RelativeLayout title_layout = (RelativeLayout) view.findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));

        TextView tv_left = (TextView) view.findViewById(R.id.tv_left);
        tv_left.setText("联系人");
        tv_left.setTextColor(Color.parseColor("#FFFFFF"));
        tv_left.setVisibility(View.VISIBLE);

        // Per onClick, this button opens the add-friend popup and image_right2 opens the search
        // screen.
        ImageView image_right = (ImageView) view.findViewById(R.id.image_right);
        image_right.setImageResource(R.mipmap.tianjia0);
        image_right.setVisibility(View.VISIBLE);
        image_right.setOnClickListener(this);

        ImageView image_right2 = (ImageView) view.findViewById(R.id.image_right2);
        image_right2.setVisibility(View.VISIBLE);
        image_right2.setOnClickListener(this);

        // These rows, like both header images, are routed through this fragment's onClick by view
        // id.
        view.findViewById(R.id.linear_phone_book).setOnClickListener(this);
        view.findViewById(R.id.linear_new_friend).setOnClickListener(this);
        view.findViewById(R.id.linear_my_project_team).setOnClickListener(this);

        tv_new_friend = (BGABadgeTextView) view.findViewById(R.id.tv_new_friend);

        listView = (ListView) view.findViewById(R.id.listView);
    }


    /**
     * Runs after every successful friend-list response, so it creates a new adapter and registers
     * a new contact listener each time rather than only once.
     */
    private void initView() {
        characterParser = new CharacterParser();
        pinyinComparator = new PinyinComparator();
        // filledData reads characterParser, so the parser must be created on the line above first.
        SourceDateList = filledData(data);
        // 根据a-z进行排序源数据
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new ContactsListAdapter(getContext(), SourceDateList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                // The chat screen gets the friend's phone as its user id; the contact callbacks
                // below also treat the chat username as the phone.
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId", SourceDateList.get(position).getPhone());
                intent.putExtra("name", SourceDateList.get(position).getName());
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            // Turns swipe-to-refresh on only while the list sits at its very top, so a downward
            // drag in a scrolled list scrolls it instead. With first position 0 but the first
            // row's top at -12 px, enable stays false; with no rows at all it also stays false.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });
        //环信接口
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            /**
             * 当对方同意好友邀请时，调用此方法
             * @param username  环信ID
             */
            @Override
            public void onContactAgreed(final String username) {
                Log.d("Jordan_Lee", "好友请求被同意");
                // Only the last accepted username is remembered, so repeated callbacks for one
                // user in a row are skipped: for A, A, B, A the profile request runs for A, B and
                // A.
                if (!str_Agreed.equals(username)) {
                    str_Agreed = username;
                    // Looks up the new friend's name and portrait by phone, since the SDK callback
                    // supplies only the username.
                    VolleyRequest.getInstance(getActivity()).postStringRequest(UrlUtil.USER_INFORMATION,
                            getQueryParams(username), false, new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject js = new JSONObject(response);
                                        // This local JSON object shadows the data field; the field
                                        // and the list are left untouched here.
                                        JSONObject data = js.getJSONObject("data");
                                        FriendsModel.FriendBean friendBean = new FriendsModel.FriendBean();
                                        friendBean.user_names = data.getString("user_name");
                                        friendBean.user_portraits = data.getString("user_portrait");
                                        friendBean.user_phones = username;
                                        // Reads the stored friends JSON, then adds the new friend
                                        // only if no stored entry has the same phone.
                                        String str_friend = mSharedPreferences.getString("friends", "");
                                        FriendsModel mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                                        if (mFriendsModel.data.size() > 0) {
                                            // The entry is appended only when the scan reaches the
                                            // last index without a phone match; any match breaks
                                            // out first. Stored [A, B] plus B stays [A, B]; plus C
                                            // becomes [A, B, C].
                                            for (int i = 0; i < mFriendsModel.data.size(); ++i) {
                                                if (!friendBean.user_phones.equals(mFriendsModel.data.get(i).user_phones)) {
                                                    if (i == mFriendsModel.data.size() - 1) {
                                                        mFriendsModel.data.add(friendBean);
                                                        break;
                                                    }
                                                } else {
                                                    break;
                                                }
                                            }
                                        } else {
                                            mFriendsModel.data.add(friendBean);
                                        }
                                        // commit writes synchronously, so the updated JSON is on
                                        // disk before the callback returns.
                                        editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                                        editor.commit();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(VolleyError volleyError) {

                                }
                            });
                }


            }

            @Override
            public void onContactRefused(String username) {
                Log.d("Jordan_Lee", "好友请求被拒绝");
            }

            @Override
            public void onContactInvited(String username, String reason) {
                Log.d("Jordan_Lee", "收到好友邀请");
                // Same last-username guard as for agreements; a new inviter sends message 1 so the
                // refresh runs on the handler's thread instead of inside the SDK callback.
                if (!str_invited.equals(username)) {
                    str_invited = username;
                    handler.sendEmptyMessage(1);
                }

            }

            @Override
            public void onContactDeleted(String username) {
                Log.d("Jordan_Lee", "被删除");

            }

            @Override
            public void onContactAdded(String username) {
                Log.d("Jordan_Lee", "增加了联系人");
            }
        });
    }

    /**
     * The user-info endpoint identifies the user by phone, passed here as the chat username.
     */
    private Map<String, String> getQueryParams(String username) {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", username);
        return map;
    }


    /**
     * Built without an explicit Looper, so it uses the looper of the thread that creates the
     * fragment; msg.what is not checked, so any message triggers a refresh.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //加上判断，防止在Activity退出时，执行本方法而出错。
            if (getActivity() != null) {
                // Shows the spinner by hand because the refresh is started in code, not by a
                // swipe.
                swipeRefreshLayout.setRefreshing(true);
                listener.onRefresh();
            }
        }
    };
    /**
     * Last inviter and last accepter seen by the contact listener; the empty start lets the first
     * real username through.
     */
    private String str_invited = "";
    private String str_Agreed = "";

    /**
     * Sends both requests at once; only the request-count callbacks stop the spinner, so it can
     * stop before the friend list has arrived.
     */
    SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.FRIENDS_SELECT,
                    getParams(), false, new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {

                            FriendsModel friendsModel = GsonUtil.getInstance().fromJson(response,
                                    FriendsModel.class);
                            // Stored before the merge so that initView, called at the end, shows
                            // the server list.
                            data = friendsModel.data;
                            String str_friend = mSharedPreferences.getString("friends", "");
                            FriendsModel mFriendsModel;
                            // An empty or missing preference starts the merge from a new
                            // FriendsModel.
                            if (!TextUtils.isEmpty(str_friend)) {
                                mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                            } else {
                                mFriendsModel = new FriendsModel();
                            }
                            //将新好友存入Sp中
                            if (mFriendsModel.data.size() > 0) {
                                // Adds each server friend whose phone matches no stored entry and
                                // keeps stored entries the server no longer returns. Stored [A, B]
                                // and server [B, C]: B breaks on its match at j = 1, C reaches the
                                // last index unmatched and is appended, giving [A, B, C].
                                for (int i = 0; i < friendsModel.data.size(); ++i) {
                                    for (int j = 0; j < mFriendsModel.data.size(); ++j) {
                                        if (!friendsModel.data.get(i).user_phones.equals(mFriendsModel.data.get(j).user_phones)) {
                                            if (j == mFriendsModel.data.size() - 1) {
                                                FriendsModel.FriendBean friendBean = friendsModel.data.get(i);
                                                mFriendsModel.data.add(friendBean);
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // With nothing stored, every server friend is copied in order.
                                for (int i = 0; i < friendsModel.data.size(); ++i) {
                                    FriendsModel.FriendBean friendBean = friendsModel.data.get(i);
                                    mFriendsModel.data.add(friendBean);
                                }
                            }
                            editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                            editor.commit();
                            // Rebuilds the list only after the stored JSON is written.
                            initView();
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });

            //get data
            VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.FRIENDS_REQUEST, getParams(), false, new VolleyRequest.onRequestListener() {
                @Override
                public void onSuccess(String response) {
                    mFriendRequestModel = GsonUtil.getInstance().fromJson(response, FriendRequestModel.class);
                    // Notifies the host with the count before updating the badge.
                    onNewFriendListener.onNewFriend(mFriendRequestModel.data.size());
                    if (mFriendRequestModel.data.size() == 0) {
                        tv_new_friend.hiddenBadge();
                    } else {
                        tv_new_friend.isShowBadge();
                        tv_new_friend.showTextBadge(mFriendRequestModel.data.size() + "");
                    }

                    //stop refresh
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onError(VolleyError volleyError) {
                    //stop refresh
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };

    /* 为ListView填充数据
     * @param date
     * @return
     */
    private List<ContactsModel> filledData(List<FriendsModel.FriendBean> date) {

        // Makes one row per friend in input order; the caller sorts them afterwards.
        List<ContactsModel> mSortList = new ArrayList<>();
        for (int i = 0; i < date.size(); i++) {
            // The row's display name is the raw user name; only its section letter comes from the
            // pinyin.
            ContactsModel sortModel = new ContactsModel(date.get(i).user_names);
            // 汉字转换成拼音
            String pinyin = characterParser.getSelling(date.get(i).user_names);
            // Only the first letter of the pinyin is used as the section key, for example a name
            // whose pinyin is "zhang" gets "Z". Anything that is not A–Z goes under "#", as does
            // an empty pinyin string (an empty name).
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

            //  正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            //手机号
            sortModel.setPhone(date.get(i).user_phones);
            //头像
            sortModel.setImage(date.get(i).user_portraits);

            mSortList.add(sortModel);
        }
        return mSortList;

    }

    /**
     * Routes every click registered in findViewById by view id; ids not listed fall through with
     * no action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_phone_book:
                Intent intent = new Intent(getActivity(), PhoneBookActivity.class);
                startActivity(intent);
                break;
            case R.id.linear_new_friend:
                Intent intent1 = new Intent(getActivity(), NewFriendActivity.class);
                // mFriendRequestModel is filled by the request-count call, so it holds no requests
                // until that call has succeeded.
                intent1.putExtra("data", mFriendRequestModel);
                startActivity(intent1);
                break;
            case R.id.linear_my_project_team:
                Intent intent2 = new Intent(getActivity(), MyProjectTeamActivity.class);
                startActivity(intent2);
                break;
            case R.id.image_right2:
                Intent intent3 = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent3);
                break;
            case R.id.image_right:

                View v = LayoutInflater.from(getActivity()).inflate(R.layout.window_add_friend, null);

                LinearLayout linear_add = (LinearLayout) v.findViewById(R.id.linear_add);
                LinearLayout linear_sao = (LinearLayout) v.findViewById(R.id.linear_sao);

                // The popup is 120 dp wide and focusable, and the transparent background set below
                // lets a touch outside close it.
                final PopupWindow popupWindow = new PopupWindow(v,
                        ConvertUtils.dp2px(getContext(), 120), ViewGroup.LayoutParams.WRAP_CONTENT, true);

                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Moves the popup 88 dp left and 8 dp up from the button's bottom-left corner, so
                // it opens under the right-edge icon.
                popupWindow.showAsDropDown(view, -ConvertUtils.dp2px(getContext(), 88),
                        -ConvertUtils.dp2px(getContext(), 8));

                final WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                // Dims the whole activity window to 40 % while the popup is open; the dismiss
                // listener puts alpha back to 1.
                lp.alpha = 0.4f;
                getActivity().getWindow().setAttributes(lp);

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.alpha = 1f;
                        getActivity().getWindow().setAttributes(lp);
                    }
                });


                linear_add.setOnClickListener(new View.OnClickListener() { // 添加好友
                    @Override
                    public void onClick(View view) {
                        // Each menu item dismisses the popup before starting its activity, so the
                        // dismiss listener restores the dim first.
                        popupWindow.dismiss();
                        Intent mIntent = new Intent(getActivity(), AddFriendActivity.class);
                        startActivity(mIntent);
                    }
                });
                linear_sao.setOnClickListener(new View.OnClickListener() { // 扫一扫
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        Intent mIntent = new Intent(getActivity(), SaoYiSaoActivity.class);
                        startActivity(mIntent);
                    }
                });

                break;
        }
    }

    /**
     * Runs each time the page becomes visible again, for example on return from a chat, so the
     * lists and the badge are reloaded every time.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The same "user" file holds both user_id and the stored friends JSON.
        mSharedPreferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        //begin refresh
        swipeRefreshLayout.setRefreshing(true);
        listener.onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The chat client outlives this page: it must not keep the contact listener set above.
        EMClient.getInstance().contactManager().setContactListener(null);
    }
}
