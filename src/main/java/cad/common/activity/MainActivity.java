/*
 * Hosts four tab pages as fragments in one container and keeps two badges on the tab bar, one for
 * invitations and one for unread chat messages. On creation it shows a one-time welcome dialog,
 * opens the first tab and queues an unread-count refresh. It then fetches the friend list, merges
 * a second list into it, and caches the result and the project list in the "user" preferences.
 * Contact, group and message listeners registered with the chat client post what-codes 1, 2 or 3
 * to the handler, which does the badge updates; onDestroy removes those listeners and onRestart
 * re-posts code 3.
 */
package cad.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.FriendsModel;
import cad.common.model.ProjectsModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.contacts.fragment.ContactsPageFragment;
import cad.home.fragment.HomePageFragment;
import cad.my.fragment.MyPageFragment;
import cad.news.fragment.NewsPageFragment;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主Acitivity
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout linear_tab1;
    private LinearLayout linear_tab2;
    private LinearLayout linear_tab3;
    private LinearLayout linear_tab4;

    private ImageView image_tab1;
    private ImageView image_tab2;
    private ImageView image_tab3;
    private ImageView image_tab4;

    /**
     * Badge for pending friend and group invitations; it always shows the sum friends_request +
     * groups_request, never either count alone.
     */
    private BGABadgeLinearLayout tv_num;
    private BGABadgeLinearLayout new_num;//未读消息气泡

    private TextView tv_tab1;
    private TextView tv_tab2;
    private TextView tv_tab3;
    private TextView tv_tab4;

    /**
     * Each page fragment stays null until its tab is first selected; setTabSelection then creates
     * and adds it once, and afterwards only hides and shows that same instance.
     */
    private HomePageFragment homePageFragment;
    private ContactsPageFragment contactsPageFragment;
    private NewsPageFragment newsPageFragment;
    private MyPageFragment myPageFragment;

    private FragmentManager fragmentManager;
    /**
     * Editor and preferences for the "user" file, shared by onCreate and the request callbacks;
     * every write below is followed by a synchronous commit.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences mSharedPreferences;
    /**
     * Last inviter username and last group id seen; an invite equal to the immediately previous
     * one is ignored, so invites from A, A, B count twice, but A, B, A counts three times.
     */
    private String str_friend_invited = "";
    private String str_group_invited = "";
    /**
     * Counts behind tv_num; the handler increments them, while the contacts page callback
     * overwrites friends_request with its own number.
     */
    private int friends_request = 0;
    private int groups_request = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById();
        // Same preferences file that getParams_2 reads the user_id from and that the "friends" and
        // "projects" caches are written to.
        mSharedPreferences = this.getSharedPreferences("user", MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        // "isFirst" defaults to true, so the welcome dialog appears on the first launch only; the
        // flag is committed right after the dialog is shown.
        if (mSharedPreferences.getBoolean("isFirst", true)) {
            showDialog();
            editor.putBoolean("isFirst", false);
            editor.commit();
        }
        // The fragment manager must be set before setTabSelection(0), which begins a transaction
        // on it.
        fragmentManager = getSupportFragmentManager();
        setTabSelection(0);

        // Queued rather than run inline, so the first unread count is taken after onCreate
        // returns.
        handler.sendEmptyMessage(3);

        // Requests the friend list for the stored user_id and caches the raw response under
        // "friends"; the nested request below reads that cache back as the base for its merge.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.FRIENDS_SELECT, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                FriendsModel model = GsonUtil.getInstance().fromJson(response, FriendsModel.class);
                editor.putString("friends", response);
                editor.commit();

                // Runs only after the first request succeeds and sends no parameters; if either
                // request fails, its empty onError leaves the cache as last committed.
                VolleyRequest.getInstance(MainActivity.this).postStringRequest(UrlUtil.ADMINISTRATOR, new HashMap<String, String>(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        FriendsModel friendsModel = GsonUtil.getInstance().fromJson(response, FriendsModel.class);
                        // This rereads the cache rather than using the outer response. If it is
                        // empty, the merge starts from a new FriendsModel with an empty list.
                        String str_friend = mSharedPreferences.getString("friends", "");
                        FriendsModel mFriendsModel;
                        if (!TextUtils.isEmpty(str_friend)) {
                            mFriendsModel = GsonUtil.getInstance().fromJson(str_friend, FriendsModel.class);
                        } else {
                            mFriendsModel = new FriendsModel();
                        }
                        // Appends incoming entries whose user_phones matches no entry already in
                        // the list, e.g. cached phones [A, B] and incoming [B, C] give [A, B, C];
                        // since added entries join the searched list, a phone repeated in the
                        // incoming list is added once.
                        if (mFriendsModel.data.size() > 0) {//如果联系人不为空
                            for (int i = 0; i < friendsModel.data.size(); i++) {
                                boolean exists = false;
                                for (int j = 0; j < mFriendsModel.data.size(); j++) {
                                    if (friendsModel.data.get(i).user_phones.equals(mFriendsModel.data.get(j).user_phones)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    FriendsModel.FriendBean friendBean = friendsModel.data.get(i);
                                    mFriendsModel.data.add(friendBean);
                                }
                            }
                        } else {//联系人为空,欢迎同事默认添加
                            // With no cached contacts, every incoming entry is copied as is,
                            // repeats included.
                            for (int i = 0; i < friendsModel.data.size(); i++) {
                                FriendsModel.FriendBean friendBean = friendsModel.data.get(i);
                                mFriendsModel.data.add(friendBean);
                            }
                        }
                        // The merged list replaces the raw response stored under "friends" by the
                        // first request.
                        editor.putString("friends", GsonUtil.getInstance().toJson(mFriendsModel));
                        editor.commit();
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
        // Project list for the same user_id, cached raw under "projects"; it runs alongside the
        // friend requests, so the order of their commits is not fixed.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.ALL_PROJECT, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                ProjectsModel model = GsonUtil.getInstance().fromJson(response, ProjectsModel.class);
                editor.putString("projects", response);
                editor.commit();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });

        // Of the contact events only invitations reach the UI, and they do so by posting what-code
        // 1 to the handler rather than touching views here.
        EMClient.getInstance().contactManager().setContactListener(contactListener = new EMContactListener() {
            @Override
            public void onContactAdded(String username) {//增加了联系人
                Log.d("Sam_Lee", "增加了联系人");
            }

            @Override
            public void onContactDeleted(String username) {//被删除
                Log.d("Sam_Lee", "被删除");
            }

            @Override
            public void onContactInvited(String username, String reason) {//收到好友邀请
                Log.d("Sam_Lee", "收到好友邀请");
                if(!str_friend_invited.equals(username)){
                    str_friend_invited = username;
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onContactRefused(String username) {//好友请求被拒绝
                Log.d("Sam_Lee", "好友请求被拒绝");
            }

            @Override
            public void onContactAgreed(String username) {//好友请求被同意
                Log.d("Sam_Lee", "好友请求被同意");
            }
        });
        // Only onInvitationReceived acts, posting what-code 2; every other group event is an empty
        // callback.
        EMClient.getInstance().groupManager().addGroupChangeListener(groupListener = new EMGroupChangeListener() {
            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) { //收到加入群组的邀请
                Log.d("Sam_Lee", "收到加入群组的邀请");
                // Same de-duplication as friend invites, keyed on the group id.
                if(!str_group_invited.equals(groupId)) {
                    str_group_invited = groupId;
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onApplicationReceived(String groupId, String groupName, String applicant, String reason) {

            }

            @Override
            public void onApplicationAccept(String groupId, String groupName, String accepter) {

            }

            @Override
            public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {

            }

            @Override
            public void onInvitationAccepted(String groupId, String invitee, String reason) {

            }

            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason) {

            }

            @Override
            public void onUserRemoved(String groupId, String groupName) {

            }

            @Override
            public void onGroupDestroyed(String groupId, String groupName) {

            }

            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {

            }
        });
        //获取消息管理类，添加消息的监听器
       EMClient.getInstance().chatManager().addMessageListener(msgListener);
    }

    // Kept so that onDestroy can remove them from the chat client.
    private EMContactListener contactListener;
    private EMGroupChangeListener groupListener;

    /**
     * Any batch of received messages triggers a full recount through what-code 3; the other
     * message callbacks do nothing.
     */
    EMMessageListener msgListener = new EMMessageListener() {


        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            //收到消息
            handler.sendEmptyMessage(3);
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            //收到透传消息
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> messages) {
            //收到已读回执
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> message) {
            //收到已发送回执
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            //消息状态变动
        }
    };

    /**
     * Sends user_id as a string; if none is stored, the default 0 is sent as "0".
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        SharedPreferences mSharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        map.put("user_id", mSharedPreferences.getInt("user_id", 0) + "");
        return map;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the three listener instances registered in onCreate, so the chat client stops
        // calling back into this finished activity.
        EMClient.getInstance().chatManager().removeMessageListener(msgListener);
        EMClient.getInstance().contactManager().removeContactListener(contactListener);
        EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
    }


    /**
     * Created on the main thread, so handleMessage runs there and may change badge views whichever
     * thread posted the message.
     */
    android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://有人加好友
                    // The badge shows the combined total; e.g. two friend invites and one group
                    // invite show "3".
                    friends_request++;
                    tv_num.isShowBadge();
                    tv_num.showTextBadge("" + (friends_request + groups_request));
                    break;
                case 2://有群聊邀请
                    groups_request++;
                    tv_num.isShowBadge();
                    tv_num.showTextBadge("" + (friends_request + groups_request));
                    break;
                // Sums unread counts over all conversations; a total of 0 hides the badge, 1 to 99
                // shows the number, and anything above 99 shows "99+".
                case 3://获取消息未读数
                    Map<String,EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
                    // With no conversations at all, neither the badge nor the news page is
                    // touched, so a badge shown earlier stays as it was.
                    if (conversations.size() > 0) {
                        int i = 0;
                        for(EMConversation conversation:conversations.values()){
                            if (conversation.getUnreadMsgCount() != 0) {
                                i = i + conversation.getUnreadMsgCount();
                            }
                        }
                        if (i != 0) {
                            new_num.isShowBadge();
                            if (i > 99) {
                                new_num.showTextBadge("99+");
                            } else {
                                new_num.showTextBadge("" + i);
                            }
                        } else {
                            new_num.hiddenBadge();
                        }
                        // The news page is refreshed only once it exists, that is, after its tab
                        // has been opened.
                        if (newsPageFragment != null) {
                            newsPageFragment.initData();
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Builds the welcome dialog from dialog_begin; the width is computed as 80% of the display
     * width and truncated, e.g. 1080 px gives 864.
     */
    private void showDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(this);
        View v = inflater1.inflate(R.layout.dialog_begin, null);
        TextView item1 = (TextView) v.findViewById(R.id.item1);
        TextView item2 = (TextView) v.findViewById(R.id.item2);

        final Dialog dlg = new Dialog(this, R.style.dialog);
        dlg.setContentView(v);
        Window dialogWindow = dlg.getWindow();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dlg.show();
    }


    /**
     * 基础控件设置
     */
    private void findViewById() {
        // Each tab layout sends its clicks to onClick, which maps the view id to a tab index from
        // 0 to 3.
        linear_tab1 = (LinearLayout) findViewById(R.id.linear_tab1);
        linear_tab2 = (LinearLayout) findViewById(R.id.linear_tab2);
        linear_tab3 = (LinearLayout) findViewById(R.id.linear_tab3);
        linear_tab4 = (LinearLayout) findViewById(R.id.linear_tab4);
        linear_tab1.setOnClickListener(this);
        linear_tab2.setOnClickListener(this);
        linear_tab3.setOnClickListener(this);
        linear_tab4.setOnClickListener(this);


        image_tab1 = (ImageView) findViewById(R.id.image_tab1);
        image_tab2 = (ImageView) findViewById(R.id.image_tab2);
        image_tab3 = (ImageView) findViewById(R.id.image_tab3);
        image_tab4 = (ImageView) findViewById(R.id.image_tab4);

        tv_tab1 = (TextView) findViewById(R.id.tv_tab1);
        tv_tab2 = (TextView) findViewById(R.id.tv_tab2);
        tv_tab3 = (TextView) findViewById(R.id.tv_tab3);
        tv_tab4 = (TextView) findViewById(R.id.tv_tab4);

        // Both badges are looked up here in onCreate, before the queued what-code 3 and any
        // listener message can reach the handler and use them.
        tv_num = (BGABadgeLinearLayout) findViewById(R.id.tv_num);
        new_num = (BGABadgeLinearLayout) findViewById(R.id.new_num);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_tab1:
                setTabSelection(0);
                break;
            case R.id.linear_tab2:
                setTabSelection(1);
                break;
            case R.id.linear_tab3:
                setTabSelection(2);
                break;
            case R.id.linear_tab4:
                setTabSelection(3);
                break;
        }
    }

    /**
     * Resets all four tabs to grey icons, hides every fragment created so far, then highlights the
     * chosen tab in blue and adds its fragment on first use or shows it otherwise, all in one
     * transaction; an index outside 0 to 3 leaves every tab grey and every fragment hidden.
     */
    private void setTabSelection(int type) {
        resetView();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (type) {
            case 0:
                image_tab1.setImageResource(R.mipmap.shouye_2);
                tv_tab1.setTextColor(Color.parseColor("#449CFF"));
                if (homePageFragment == null) {
                    homePageFragment = new HomePageFragment();
                    transaction.add(R.id.content, homePageFragment);
                } else {
                    transaction.show(homePageFragment);
                }
                break;
            case 1:
                image_tab2.setImageResource(R.mipmap.lianxiren_2);
                tv_tab2.setTextColor(Color.parseColor("#449CFF"));
                if (contactsPageFragment == null) {
                    contactsPageFragment = new ContactsPageFragment();
                    transaction.add(R.id.content, contactsPageFragment);
                    // The listener is attached only when the contacts fragment is created; num
                    // replaces friends_request rather than adding to it, and a combined total of
                    // zero hides the badge.
                    contactsPageFragment.setOnNewFriendListener(new ContactsPageFragment.OnNewFriendListener() {
                        @Override
                        public void onNewFriend(int num) {
                            friends_request = num;
                            if ((friends_request + groups_request) == 0) {
                                tv_num.hiddenBadge();
                            } else {
                                tv_num.isShowBadge();
                                tv_num.showTextBadge("" + (friends_request + groups_request));
                            }
                        }
                    });
                } else {
                    transaction.show(contactsPageFragment);
                }
                break;
            case 2:
                image_tab3.setImageResource(R.mipmap.xiaoxi_2);
                tv_tab3.setTextColor(Color.parseColor("#449CFF"));
                if (newsPageFragment == null) {
                    newsPageFragment = new NewsPageFragment();
                    transaction.add(R.id.content, newsPageFragment);
                } else {
                    transaction.show(newsPageFragment);
                }
                break;
            case 3:
                image_tab4.setImageResource(R.mipmap.wode_2);
                tv_tab4.setTextColor(Color.parseColor("#449CFF"));
                if (myPageFragment == null) {
                    myPageFragment = new MyPageFragment();
                    transaction.add(R.id.content, myPageFragment);
                } else {
                    transaction.show(myPageFragment);
                }
                break;
        }
        transaction.commit();
    }


    private void resetView() {
        image_tab1.setImageResource(R.mipmap.shouye);
        image_tab2.setImageResource(R.mipmap.lianxiren);
        image_tab3.setImageResource(R.mipmap.xiaoxi);
        image_tab4.setImageResource(R.mipmap.wode);
        tv_tab1.setTextColor(Color.parseColor("#AAAAAA"));
        tv_tab2.setTextColor(Color.parseColor("#AAAAAA"));
        tv_tab3.setTextColor(Color.parseColor("#AAAAAA"));
        tv_tab4.setTextColor(Color.parseColor("#AAAAAA"));
    }


    /**
     * Hides only fragments that have already been created; a null one has never been added.
     */
    private void hideFragments(FragmentTransaction ft) {
        if (homePageFragment != null) {
            ft.hide(homePageFragment);
        }
        if (contactsPageFragment != null) {
            ft.hide(contactsPageFragment);
        }
        if (newsPageFragment != null) {
            ft.hide(newsPageFragment);
        }
        if (myPageFragment != null) {
            ft.hide(myPageFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results by request code: 1 to the "my" page and 2 to the home page, other codes
        // are ignored; each call needs its fragment to have been created by opening its tab.
        switch (requestCode) {
            case 1:
                myPageFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 2:
                homePageFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 再次回到此界面时,更新Tab上的未读消息气泡
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Posting code 3 runs the recount on the handler's queue, after the activity has
        // restarted.
        handler.sendEmptyMessage(3);
    }
}
