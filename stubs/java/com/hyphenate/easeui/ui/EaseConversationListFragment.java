/*
 * Stand-in for EaseUI's EaseConversationListFragment (EaseUI can't be had here): the Messages list,
 * one row per conversation, newest first, with the friend's or project's name and avatar (from the
 * "friends" / "projects" caches in the "user" preferences), the last message and the unread count.
 * Its views are built in code.
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.FriendsModel;
import com.hyphenate.easeui.model.ProjectsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike EaseUI's fragment, which extends its base fragment with a title bar, search box and
 * network-error header, this stub extends the support Fragment directly and shows only a bare
 * ListView.
 */
public class EaseConversationListFragment extends Fragment {

    public interface EaseConversationListItemClickListener {
        void onListItemClicked(EMConversation conversation);
    }

    private final List<EMConversation> conversationList = new ArrayList<>();
    private final ConversationAdapter adapter = new ConversationAdapter();
    private EaseConversationListItemClickListener listItemClickListener;
    /** While hidden the list is not reloaded on resume. */
    private boolean hidden;

    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        listItemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClickListener.onListItemClicked(conversationList.get(position));
            }
        });
        refresh();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden) refresh();
    }

    /** Reloads the conversations that have messages, the latest first. */
    public void refresh() {
        conversationList.clear();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // This does no sort by time: each conversation is put at the front in the order the
            // map yields it, so the list is that order reversed, while EaseUI sorts conversations
            // by their last message's time.
            if (conversation.getLastMessage() != null) conversationList.add(0, conversation);
        }
        adapter.notifyDataSetChanged();
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversationList.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if (convertView == null) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
                ImageView avatar = new ImageView(context);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(avatar, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(dp(context, 10), 0, dp(context, 10), 0);
                TextView name = new TextView(context);
                name.setTextSize(16);
                name.setTextColor(Color.parseColor("#333333"));
                name.setSingleLine(true);
                texts.addView(name);
                TextView message = new TextView(context);
                message.setTextSize(14);
                message.setTextColor(Color.parseColor("#AAAAAA"));
                message.setSingleLine(true);
                message.setEllipsize(TextUtils.TruncateAt.END);
                texts.addView(message);
                row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView unread = new TextView(context);
                unread.setTextSize(12);
                unread.setTextColor(Color.WHITE);
                unread.setBackgroundColor(Color.RED);
                unread.setPadding(dp(context, 6), 0, dp(context, 6), 0);
                row.addView(unread);
                row.setTag(new TextView[]{name, message, unread});
                convertView = row;
            }
            TextView[] views = (TextView[]) convertView.getTag();
            ImageView avatar = (ImageView) ((ViewGroup) convertView).getChildAt(0);
            EMConversation conversation = conversationList.get(position);

            // the name and avatar come from the caches MainActivity writes: projects by group_id, friends by phone
            String title = null;
            String portrait = null;
            // EaseUI gets nicknames and avatars through its user profile provider, but this stub
            // parses the cached JSON again for every row it binds.
            SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            if (conversation.isGroup()) {
                String projects = preferences.getString("projects", "");
                if (!TextUtils.isEmpty(projects)) {
                    for (ProjectsModel.ProjectBean project : gson.fromJson(projects, ProjectsModel.class).data) {
                        if (conversation.getUserName().equals(project.group_id)) {
                            title = project.project_name;
                            portrait = project.project_portrait;
                            break;
                        }
                    }
                }
                if (title == null) title = EMClient.getInstance().groupManager().getGroupName(conversation.getUserName());
            } else {
                String friends = preferences.getString("friends", "");
                if (!TextUtils.isEmpty(friends)) {
                    for (FriendsModel.FriendBean friend : gson.fromJson(friends, FriendsModel.class).data) {
                        if (conversation.getUserName().equals(friend.user_phones)) {
                            title = friend.user_names;
                            portrait = friend.user_portraits;
                            break;
                        }
                    }
                }
            }
            views[0].setText(title != null ? title : conversation.getUserName());
            Glide.with(context).load(portrait).error(R.mipmap.morentouxiang0).into(avatar);
            EMMessage last = conversation.getLastMessage();
            // Only image messages get a placeholder here, while EaseUI builds a digest for each
            // message type, such as voice, video, location and file.
            views[1].setText(last.getType() == EMMessage.Type.IMAGE ? "[图片]" : last.getText());
            int count = conversation.getUnreadMsgCount();
            views[2].setText(count > 99 ? "99+" : "" + count);
            views[2].setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
