/*
 * Stand-in for the chat SDK's EMConversation (the SDK can't be had here): the messages with one peer
 * (id = the peer's phone) or in one project group (id = its group_id), and how many are unread.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final String id;
    private final boolean group;
    private final List<EMMessage> messages = new ArrayList<>();
    int unread;

    EMConversation(String id, boolean group) {
        this.id = id;
        this.group = group;
    }

    /**
     * A message held already is not added again: the history may bring one that the poll hands over
     * too, and a polled one counts as unread whichever comes first.
     */
    void addMessage(EMMessage message, boolean unread) {
        boolean held = false;
        for (EMMessage each : messages) held |= each.msgId.equals(message.msgId);
        if (!held) messages.add(message);
        if (unread) this.unread++;
    }

    public String getUserName() {
        return id;
    }

    public boolean isGroup() {
        return group;
    }

    public int getUnreadMsgCount() {
        return unread;
    }

    public void markAllMessagesAsRead() {
        unread = 0;
    }

    /** Oldest first. */
    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
