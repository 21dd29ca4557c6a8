/*
 * Stand-in for the chat SDK's group manager (the SDK can't be had here): the groups are the user's
 * projects (group_id -> project name, from the backend stand-in's chat/groups), plus the group listeners;
 * the group events that come before any listener is added wait for the first.
 */
package com.hyphenate.chat;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {

    /** group_id -> name of the groups loaded by loadAllGroups; used on the main thread. */
    final Map<String, String> groups = new HashMap<>();
    final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** Group events that came while no listener was added; used on the main thread. */
    final List<JsonObject> waiting = new ArrayList<>();

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.add(listener);
        List<JsonObject> events = new ArrayList<>(waiting);
        waiting.clear();
        for (JsonObject event : events) handle(event);
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    /** On the main thread: tells the listeners of a group invitation, or keeps it until there is one. */
    void handle(JsonObject event) {
        if (listeners.isEmpty()) {
            waiting.add(event);
            return;
        }
        for (EMGroupChangeListener listener : listeners) {
            listener.onInvitationReceived(event.get("group_id").getAsString(), event.get("group_name").getAsString(),
                    event.get("inviter").getAsString(), event.get("reason").getAsString());
        }
    }

    /** Fetches the user's groups in the background. */
    public void loadAllGroups() {
        final Map<String, String> params = new HashMap<>();
        params.put("user", EMClient.getInstance().getCurrentUser());
        EMClient.inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonObject answer = EMClient.post("chat/groups", params);
                    EMClient.onMain(new Runnable() {
                        @Override
                        public void run() {
                            groups.clear();
                            for (JsonElement group : answer.getAsJsonArray("data")) {
                                groups.put(group.getAsJsonObject().get("group_id").getAsString(),
                                        group.getAsJsonObject().get("group_name").getAsString());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("EMGroupManager", "群组加载失败: " + e);
                }
            }
        });
    }

    /** The name of a loaded group, or null. */
    public String getGroupName(String groupId) {
        return groups.get(groupId);
    }

    /**
     * The server side of leaving is the project exit the app has just made; here the group and its
     * conversation are dropped.
     */
    public void leaveGroup(String groupId) throws HyphenateException {
        groups.remove(groupId);
        EMClient.getInstance().chatManager().conversations.remove(groupId);
    }
}
