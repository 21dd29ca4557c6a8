/*
 * Stand-in for the chat SDK's contact manager (the SDK can't be had here): sends contact invitations
 * through the backend stand-in (chat/invite) and holds the one contact listener; the contact events
 * that come before a screen listens wait for it.
 */
package com.hyphenate.chat;

import android.util.Log;

import com.google.gson.JsonObject;
import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {

    EMContactListener listener;
    /** Contact events that came while no listener was set; used on the main thread. */
    final List<JsonObject> waiting = new ArrayList<>();

    /** Replaces the listener set before; it hears the events that were waiting. */
    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
        List<JsonObject> events = new ArrayList<>(waiting);
        waiting.clear();
        for (JsonObject event : events) handle(event);
    }

    /** Forgets the listener if it is still the one set. */
    public void removeContactListener(EMContactListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    /** On the main thread: tells the listener of one contact event, or keeps it until there is one. */
    void handle(JsonObject event) {
        if (listener == null) {
            waiting.add(event);
            return;
        }
        String from = event.get("from").getAsString();
        switch (event.get("kind").getAsString()) {
            case "contact_invited":
                listener.onContactInvited(from, event.get("reason").getAsString());
                break;
            case "contact_agreed":
                listener.onContactAgreed(from);
                break;
            case "contact_refused":
                listener.onContactRefused(from);
                break;
            case "contact_deleted":
                listener.onContactDeleted(from);
                break;
        }
    }

    /** Sent in the background; the other user's EMContactListener.onContactInvited hears it. */
    public void addContact(String username, String reason) throws HyphenateException {
        final Map<String, String> params = new HashMap<>();
        params.put("from", EMClient.getInstance().getCurrentUser());
        params.put("to", username);
        params.put("reason", reason);
        EMClient.inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.post("chat/invite", params);
                } catch (Exception e) {
                    Log.w("EMContactManager", "好友邀请发送失败: " + e);
                }
            }
        });
    }
}
