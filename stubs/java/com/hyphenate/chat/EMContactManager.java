/*
 * Stand-in for the chat SDK's contact manager (the SDK can't be had here): sends contact invitations
 * through the backend stand-in (chat/invite) and holds the one contact listener.
 */
package com.hyphenate.chat;

import android.util.Log;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMContactManager {

    EMContactListener listener;

    /** Replaces the listener set before. */
    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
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
