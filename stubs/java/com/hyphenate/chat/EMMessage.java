/*
 * Stand-in for the chat SDK's EMMessage (the SDK can't be had here): a text or image message between
 * two phones, or from a phone to a project's group_id.
 */
package com.hyphenate.chat;

import java.util.UUID;

public class EMMessage {

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Type {
        TXT, IMAGE
    }

    String msgId;
    String from;
    String to;
    ChatType chatType = ChatType.Chat;
    Type type;
    /** The text; for an image the file's path on the sending side, its URL on the receiving side. */
    String body;

    public static EMMessage createTxtSendMessage(String content, String to) {
        return create(Type.TXT, content, to);
    }

    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        return create(Type.IMAGE, filePath, to);
    }

    private static EMMessage create(Type type, String body, String to) {
        EMMessage message = new EMMessage();
        message.msgId = UUID.randomUUID().toString();
        message.from = EMClient.getInstance().getCurrentUser();
        message.to = to;
        message.type = type;
        message.body = body;
        return message;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return body;
    }

    /** The conversation it belongs to: the group for a group message, else the other user. */
    public String conversationId() {
        if (chatType == ChatType.GroupChat || !to.equals(EMClient.getInstance().getCurrentUser())) {
            return to;
        }
        return from;
    }
}
