/*
 * Stand-in for EaseUI's EaseChatFragment (EaseUI can't be had here): one conversation, from the
 * arguments "chatType" (1 single, 2 group) and "userId" (the peer's phone or the group_id): its
 * messages, an input and a send button. It marks the conversation read while shown. Its views are
 * built in code; in a group, others' messages start with the sender's name from the "friends" cache.
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.FriendsModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the conversation's messages as single text rows, aligned and coloured by whether the
 * current user sent them, and sends typed text through the chat manager. Its listener is added
 * only between onResume and onPause, and it marks the conversation read when a message for it
 * arrives. Unlike EaseUI's fragment, which lays out message bubbles with avatars and shows
 * pictures, each row here is one TextView, and an image message shows only its path or URL as
 * text.
 */
public class EaseChatFragment extends Fragment {

    private String toChatUsername;
    private boolean group;
    private EMConversation conversation;
    /** Phone -> name, for the senders in a group. */
    private final Map<String, String> names = new HashMap<>();
    private final MessageAdapter adapter = new MessageAdapter();
    private EditText editText;

    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {
                if (message.conversationId().equals(toChatUsername)) {
                    conversation.markAllMessagesAsRead();
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        group = getArguments().getInt("chatType", 1) == 2;
        toChatUsername = getArguments().getString("userId");
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, group);
        String friends = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("friends", "");
        if (!TextUtils.isEmpty(friends)) {
            for (FriendsModel.FriendBean friend : new Gson().fromJson(friends, FriendsModel.class).data) {
                names.put(friend.user_phones, friend.user_names);
            }
        }

        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(context);
        listView.setDivider(null);
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputBar = new LinearLayout(context);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setPadding(dp(8), dp(4), dp(8), dp(4));
        editText = new EditText(context);
        inputBar.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(context);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = editText.getText().toString();
                if (TextUtils.isEmpty(content)) return;
                EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
                if (group) message.setChatType(EMMessage.ChatType.GroupChat);
                EMClient.getInstance().chatManager().sendMessage(message);
                editText.setText("");
                adapter.notifyDataSetChanged();
            }
        });
        inputBar.addView(sendButton);
        root.addView(inputBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        conversation.markAllMessagesAsRead();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversation.getAllMessages().size();
        }

        @Override
        public EMMessage getItem(int position) {
            return conversation.getAllMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(parent.getContext());
                textView.setTextSize(15);
                textView.setPadding(dp(12), dp(8), dp(12), dp(8));
            }
            EMMessage message = getItem(position);
            String text = message.getType() == EMMessage.Type.IMAGE ? "[图片] " + message.getText() : message.getText();
            boolean mine = message.getFrom().equals(EMClient.getInstance().getCurrentUser());
            if (group && !mine) {
                String name = names.get(message.getFrom());
                text = (name != null ? name : message.getFrom()) + ": " + text;
            }
            textView.setText(text);
            textView.setGravity(mine ? Gravity.END : Gravity.START);
            textView.setTextColor(mine ? Color.parseColor("#449CFF") : Color.parseColor("#333333"));
            return textView;
        }
    }
}
