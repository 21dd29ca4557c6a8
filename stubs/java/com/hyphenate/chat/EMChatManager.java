/*
 * Stand-in for the chat SDK's chat manager (the SDK can't be had here): keeps this process's
 * conversations in memory, restores them from the user's history on the backend stand-in
 * (chat/history), hands sent messages to it (chat/send) and stores the ones EMClient's poll brings
 * in. Used on the main thread only.
 */
package com.hyphenate.chat;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.hyphenate.EMMessageListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    /** By conversation id; the one with the latest message comes last. */
    final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /** Asks the server for the logged-in user's chat history and rebuilds the conversations from it on the main thread. */
    public void loadAllConversations() {
        final String user = EMClient.getInstance().getCurrentUser();
        EMClient.inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonArray history = EMClient.post("chat/history", Collections.singletonMap("user", user)).getAsJsonArray("messages");
                    EMClient.onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (user.equals(EMClient.getInstance().getCurrentUser())) restore(history);
                        }
                    });
                } catch (Exception e) {
                    Log.w("EMChatManager", "会话加载失败: " + e);
                }
            }
        });
    }

    /**
     * The history's messages, in order, count as read. Messages this process holds beyond them (polled
     * or sent meanwhile) follow them, and each conversation keeps its unread count.
     */
    private void restore(JsonArray history) {
        Map<String, EMConversation> held = new LinkedHashMap<>(conversations);
        conversations.clear();
        Set<String> restored = new HashSet<>();
        for (JsonElement event : history) {
            EMMessage message = EMClient.message(event.getAsJsonObject());
            restored.add(message.msgId);
            store(message, false);
        }
        for (EMConversation conversation : held.values()) {
            for (EMMessage message : conversation.getAllMessages()) {
                if (!restored.contains(message.msgId)) store(message, false);
            }
            getConversation(conversation.getUserName(), conversation.isGroup()).unread = conversation.getUnreadMsgCount();
        }
    }

    /** The conversation with a peer or group, made empty if there is none yet. */
    public EMConversation getConversation(String id, boolean group) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id, group);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /** Stores the message in its conversation at once and delivers it in the background. */
    public void sendMessage(final EMMessage message) {
        store(message, false);
        EMClient.inBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("msg_id", message.msgId);
                params.put("from", message.from);
                params.put("to", message.to);
                params.put("chat_type", message.chatType == EMMessage.ChatType.GroupChat ? "groupchat" : "chat");
                params.put("type", message.type == EMMessage.Type.IMAGE ? "image" : "txt");
                params.put("body", message.body);
                try {
                    if (message.type == EMMessage.Type.IMAGE) {
                        // the image itself goes up with the message; the server answers with its URL
                        params.put("file", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(message.body).toPath())));
                    }
                    EMClient.post("chat/send", params);
                } catch (Exception e) {
                    Log.w("EMChatManager", "消息发送失败: " + e);
                }
            }
        });
    }

    /** Puts the message into its conversation, which then counts as the newest one. */
    void store(EMMessage message, boolean unread) {
        String id = message.conversationId();
        EMConversation conversation = conversations.remove(id);
        if (conversation == null) conversation = new EMConversation(id, message.chatType == EMMessage.ChatType.GroupChat);
        conversations.put(id, conversation);
        conversation.addMessage(message, unread);
    }

    void received(List<EMMessage> messages) {
        for (EMMessage message : messages) store(message, true);
        for (EMMessageListener listener : listeners) listener.onMessageReceived(messages);
    }
}
