/*
 * Stand-in for the chat SDK's EMClient (the SDK can't be had here): a small client of the backend
 * stand-in's chat paths (System property backend.url, read once as UrlUtil reads it). Requests run on background
 * threads; after login a thread polls chat/poll every 300 ms and hands each event to the right
 * manager and listener on the main thread.
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EMClient {

    /** EMCallBack.onError code when the server can't be reached. */
    private static final int NETWORK_ERROR = 2;
    private static final long POLL_INTERVAL = 300;
    private static final String URL = System.getProperty("backend.url", "https://www.cadplatform.example/");
    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private volatile String currentUser;
    /** The thread polling for currentUser; null when logged out. */
    private volatile Thread poller;

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    /** The logged-in user's phone, or null. */
    public String getCurrentUser() {
        return currentUser;
    }

    /** Any user the backend knows may log in (the password is not checked), also when logged in already. */
    public void login(final String username, String password, final EMCallBack callback) {
        final Map<String, String> params = Collections.singletonMap("user", username);
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    post("chat/login", params);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!username.equals(currentUser)) {
                                // another user's conversations and groups are not this one's
                                forgetUser();
                                currentUser = username;
                                poller = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        poll(username);
                                    }
                                }, "chat-poll");
                                poller.setDaemon(true);
                                poller.start();
                            }
                            callback.onSuccess();
                        }
                    });
                } catch (final HyphenateException e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getErrorCode(), e.getDescription());
                        }
                    });
                } catch (final IOException e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(NETWORK_ERROR, e.toString());
                        }
                    });
                }
            }
        });
    }

    /** The conversations, groups and events that wait for a listener belong to the user logged in. */
    private void forgetUser() {
        chatManager.conversations.clear();
        groupManager.groups.clear();
        contactManager.waiting.clear();
        groupManager.waiting.clear();
    }

    /**
     * Stops polling and forgets the user's conversations, then answers onSuccess. The app logs out
     * from SettingActivity, which then clears the task: the listeners of its screens go as well.
     */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        currentUser = null;
        poller = null;
        forgetUser();
        chatManager.listeners.clear();
        contactManager.listener = null;
        groupManager.listeners.clear();
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void poll(final String user) {
        Map<String, String> params = Collections.singletonMap("user", user);
        while (poller == Thread.currentThread()) {
            try {
                final JsonArray events = post("chat/poll", params).getAsJsonArray("events");
                if (events.size() > 0) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (user.equals(currentUser)) dispatch(events);
                        }
                    });
                }
            } catch (Exception e) {
                Log.w("EMClient", "poll: " + e);
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs on the main thread: one event after the other, in the order the server queued them. */
    private void dispatch(JsonArray events) {
        List<EMMessage> messages = new ArrayList<>();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            String kind = event.get("kind").getAsString();
            if (!kind.equals("message") && !messages.isEmpty()) {
                chatManager.received(messages);
                messages = new ArrayList<>();
            }
            switch (kind) {
                case "message":
                    messages.add(message(event));
                    break;
                case "group_invite":
                    groupManager.handle(event);
                    break;
                default:
                    contactManager.handle(event);
            }
        }
        if (!messages.isEmpty()) chatManager.received(messages);
    }

    /** The message a "message" event (of the poll or the chat history) carries. */
    static EMMessage message(JsonObject event) {
        EMMessage message = new EMMessage();
        message.msgId = event.get("msg_id").getAsString();
        message.from = event.get("from").getAsString();
        message.to = event.get("to").getAsString();
        message.chatType = event.get("chat_type").getAsString().equals("groupchat")
                ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat;
        message.type = event.get("type").getAsString().equals("image") ? EMMessage.Type.IMAGE : EMMessage.Type.TXT;
        message.body = event.get("body").getAsString();
        return message;
    }

    static void inBackground(Runnable runnable) {
        Thread thread = new Thread(runnable, "chat");
        thread.setDaemon(true);
        thread.start();
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A form POST to the backend stand-in; its JSON answer, or HyphenateException when it refuses. */
    static JsonObject post(String path, Map<String, String> params) throws IOException, HyphenateException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        } finally {
            connection.disconnect();
        }
        JsonObject answer = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
        if (answer.get("status").getAsInt() != 2000) {
            throw new HyphenateException(answer.get("status").getAsInt(), answer.get("msg").getAsString());
        }
        return answer;
    }
}
