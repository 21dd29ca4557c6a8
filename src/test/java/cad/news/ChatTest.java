/*
 * Robolectric tests that drive the app's chat screens against the in-process backend held in
 * BACKEND, checking both what the UI shows and what the backend's store holds. Messages from other
 * users are injected through the chat/send endpoint, and queued reads what the backend still holds
 * for a user's chat client, so a test can wait until the app has taken its events. The UI is
 * walked by clicking tabs and adapter rows and by reading badge views. reLogin and
 * leaveBeforeTheAnswer swap a backend handler for a wrapper that blocks inside the handler until
 * the test releases it, which forces an order of answers, and they put the replaced handler back
 * in finally. A blocked handler waits on the store's monitor, so every flag it waits on is set and
 * notified while holding that monitor.
 */
package cad.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

import com.LandaRex.LandaRexSample.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import cad.AppTest;
import cad.begin.activity.StartActivity;
import cad.common.activity.MainActivity;
import cad.contacts.activity.AddFriendActivity;
import cad.news.activity.FriendInformationActivity;

public class ChatTest extends AppTest {

    /**
     * One password for every user the tests make; it is passed again to signIn, to main and to the
     * saved login in reLogin.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Registers a fresh phone, then writes the name straight into the store's record for that
     * phone, so screens that read the user from the backend show this name.
     */
    private static String user(String name) throws IOException {
        String phone = register(PASSWORD);
        BACKEND.store.users.get(phone).name = name;
        return phone;
    }

    /** A text message from another user's chat client. */
    private static void send(String from, String to, boolean group, String text) throws IOException {
        // Each call gets a new random msg_id, so sending the same text twice still gives two
        // distinct ids; chat_type is groupchat when to is a group id.
        post("chat/send", "msg_id", UUID.randomUUID().toString(), "from", from, "to", to,
                "chat_type", group ? "groupchat" : "chat", "type", "txt", "body", text);
    }

    /** What the backend holds for a user's chat client: each message's text, other events' kinds. */
    private static List<String> queued(String phone) throws Exception {
        // The list is filled inside the callable given to stored. A user with nothing queued gives
        // an empty list through getOrDefault, and tests use that to see that the app has drained
        // its queue.
        List<String> bodies = new ArrayList<>();
        return stored(() -> {
            for (Map<String, Object> event : BACKEND.store.chatEvents.getOrDefault(phone, new ArrayList<>())) {
                bodies.add((String) event.get("message".equals(event.get("kind")) ? "body" : "kind"));
            }
            return bodies;
        });
    }

    /** The Contacts tab, then the friend's row: the chat with him. */
    private static Activity chatFromContacts(MainActivity main, String name) throws Exception {
        // The list and its adapter appear asynchronously after the tab click, so the wait comes
        // before the rows are read. Every row whose texts contain the name is tapped, and the chat
        // intent the main screen then started is opened.
        main.findViewById(R.id.linear_tab2).performClick();
        waitFor(() -> main.findViewById(R.id.listView) != null && ((ListView) main.findViewById(R.id.listView)).getAdapter() != null);
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(name)) tapRow(list, i);
        }
        return open(next(main));
    }

    /**
     * Gives null, not an empty string, when the badge is hidden, so equality checks against "1" or
     * "2" fail until a count is shown.
     */
    private static String badge(Activity activity, int id) {
        BGABadgeLinearLayout badge = activity.findViewById(id);
        return badge.isShowBadge() ? badge.getBadgeViewHelper().getBadgeText() : null;
    }

    /** The Messages tab's list (the tab opened before), once it shows that many conversations. */
    private static ListView messages(MainActivity main, int rows) throws Exception {
        // The callable reads the container's first child afresh on each call, because that child
        // can be absent or swapped while the tab loads. The wait needs the exact row count, not a
        // minimum.
        Callable<ListView> list = () -> (ListView) ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0);
        waitFor(() -> main.findViewById(R.id.container) != null && list.call() != null && list.call().getAdapter().getCount() == rows);
        return list.call();
    }

    /**
     * Builds a new row view from the adapter with no view to recycle, so the texts come from the
     * adapter's current data and not from whatever is drawn on screen.
     */
    private static List<String> row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * The text is set in every EditText before any click, then every Button labelled 发送 is
     * clicked, so the send reads the typed text.
     */
    private static void type(Activity chat, String text) {
        List<View> views = new ArrayList<>();
        collect(chat.getWindow().getDecorView(), views);
        for (View view : views) if (view instanceof EditText) ((EditText) view).setText(text);
        for (View view : views) if (view instanceof Button && "发送".equals(((Button) view).getText().toString())) view.performClick();
    }

    /**
     * Pre-order walk that includes the root itself and descends through every ViewGroup child.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }

    /** Lets 100 ms of the main looper's time pass. */
    private static void elapse() {
        // idleFor advances the paused main looper's clock and runs the tasks that fall due within
        // those 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The texts an activity shows once its views are laid out again. */
    private static List<String> shown(Activity activity) {
        // The looper is advanced first so that delayed UI updates land before the texts are read.
        elapse();
        return texts(activity);
    }

    @Test
    public void aReceivedMessageRaisesTheBadgeListsInMessagesAndOpensInChat() throws Exception {
        String me = user("王工");
        String peer = user("李工");
        befriend(peer, me);
        signIn(me, PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForMain();
        MainActivity main = controller.get();
        // The third tab is the Messages tab, which the messages helper reads.
        main.findViewById(R.id.linear_tab3).performClick();

        send(peer, me, false, "图纸已更新");
        waitFor(() -> "1".equals(badge(main, R.id.new_num)));
        // The SDK's conversation with the peer must count the message as unread before any screen
        // opens it.
        assertEquals(1, EMClient.getInstance().chatManager().getConversation(peer, false).getUnreadMsgCount());
        ListView list = messages(main, 1);
        // A row reads name, last text and unread count.
        assertEquals(Arrays.asList("李工", "图纸已更新", "1"), row(list, 0));

        tapRow(list, 0);
        Intent intent = next(main);
        // chatType 1 marks a one-to-one chat; the group test expects 2.
        assertEquals(1, intent.getIntExtra("chatType", 0));
        Activity chat = open(intent);
        assertTrue(shown(chat).containsAll(Arrays.asList("李工", "图纸已更新")));
        // Opening the chat marks the conversation read.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(peer, false).getUnreadMsgCount());
        // Cycling the lifecycle back to resume lets the main screen recount unread messages; the
        // badge is then hidden, so badge returns null.
        controller.pause().stop().restart().start().resume();
        shown(main);
        assertNull(badge(main, R.id.new_num));
    }

    @Test
    public void aReLoginRestoresTheConversationsFromTheChatServer() throws Exception {
        String me = user("王工");
        String peer = user("李工");
        befriend(peer, me);
        String group = found(peer, "滨江大厦", me).getString("group_id");
        signIn(me, PASSWORD);
        send(me, peer, false, "图纸一");
        send(me, peer, false, "图纸二");
        send(me, group, true, "开会");
        send(peer, me, false, "收到");
        // The signed-in app must have taken every queued event before the loop signs out. The
        // peer's queue is captured so that each round can check the re-login sends nothing to him
        // again.
        waitFor(() -> queued(me).isEmpty());
        List<String> peerQueued = queued(peer);
        // The peer chat's full history, oldest first; each round appends its own two waiting
        // messages, so the second round expects all seven lines.
        List<String> expected = new ArrayList<>(Arrays.asList("图纸一", "图纸二", "收到"));
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        // both orders in which the app may handle the history's and the poll's answers after the login
        for (boolean historyFirst : new boolean[] {true, false}) {
            signOut();
            List<String> waited = historyFirst ? Arrays.asList("明天见", "带上图纸") : Arrays.asList("改好了", "请查收");
            for (String text : waited) send(peer, me, false, text);
            expected.addAll(waited);

            // restored holds once the group conversation exists again. polled holds once the peer
            // conversation carries exactly the two messages sent while signed out. reLogin waits
            // for whichever one its order says is handled first.
            Callable<Boolean> restored = () -> conversations.containsKey(group);
            Callable<Boolean> polled = () -> conversations.containsKey(peer) && conversations.get(peer).getUnreadMsgCount() == 2;
            MainActivity main = reLogin(me, historyFirst, historyFirst ? restored : polled);
            waitFor(() -> restored.call() && polled.call());
            main.findViewById(R.id.linear_tab3).performClick();
            ListView list = messages(main, 2);
            // The peer row shows his newest text and the two unread messages. The group row has no
            // count, since its message was already handled before sign-out.
            assertEquals(Arrays.asList("李工", waited.get(1), "2"), row(list, 0));
            assertEquals(Arrays.asList("滨江大厦", "开会"), row(list, 1));
            tapRow(list, 0);
            assertEquals(expected, chatMessages(open(next(main))));
            // Re-logging in must not send anything new to the peer.
            assertEquals(peerQueued, queued(peer));
        }
    }

    /**
     * Starts the app with the saved login while the backend hands the waiting messages to the chat
     * client's poll before it answers chat/history, and holds back the poll's answer (historyFirst) or
     * the history's until the app has handled the other one; gives the main screen.
     */
    private static MainActivity reLogin(String me, boolean historyFirst, Callable<Boolean> handled) throws Exception {
        // Each one-element array is a mutable flag shared with the handler lambdas, which run on
        // backend threads. The original array keeps the replaced handlers, because on returns the
        // handler it replaces, so each wrapper can still produce the real answer.
        boolean[] polled = {false}, released = {false};
        Backend.Handler[] original = new Backend.Handler[2];
        original[0] = BACKEND.on("chat/poll", r -> {
            Map<String, Object> answer = original[0].handle(r);
            // Polls with no events pass straight through; only the poll that carries the waiting
            // messages sets polled and may be held back.
            if (((List<?>) answer.get("events")).isEmpty()) return answer;
            polled[0] = true;
            // The handler runs inside Backend.serve's synchronized block on the store, so it may
            // notify a history request that is waiting for polled.
            BACKEND.store.notifyAll();
            if (historyFirst) awaitInBackend(() -> released[0]);
            return answer;
        });
        original[1] = BACKEND.on("chat/history", r -> {
            // History never answers before the poll has handed over the messages. When
            // historyFirst is false it also waits for the release, so the poll's answer is handled
            // first.
            awaitInBackend(() -> polled[0]);
            if (!historyFirst) awaitInBackend(() -> released[0]);
            return original[1].handle(r);
        });
        // Sets both flags so that neither wrapper can stay blocked. notifyAll requires the store's
        // monitor, which is why this is always run through stored.
        Callable<Void> release = () -> {
            polled[0] = released[0] = true;
            BACKEND.store.notifyAll();
            return null;
        };
        try {
            // A saved phone and password in the preferences make StartActivity log in on its own.
            prefs().edit().putString("user_phone", me).putString("user_password", PASSWORD).commit();
            MainActivity main = (MainActivity) open(started(Robolectric.buildActivity(StartActivity.class).setup().get()));
            // The released answer is not handled until the answer let through first has been
            // handled by the app.
            waitFor(handled);
            stored(release);
            waitForMain();
            return main;
        } finally {
            // Runs again after a failure so that no backend thread stays blocked, then the real
            // handlers go back.
            stored(release);
            BACKEND.on("chat/poll", original[0]);
            BACKEND.on("chat/history", original[1]);
        }
    }

    /** Waits in a backend handler (it holds the store's lock) until the condition holds; other requests take the lock meanwhile. */
    private static void awaitInBackend(BooleanSupplier condition) {
        try {
            while (!condition.getAsBoolean()) BACKEND.store.wait(100);
        } catch (InterruptedException e) {
            // On interrupt it returns at once, even though the condition may still be false, and
            // keeps the interrupt flag set.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs leave while the backend holds its answers on that path, then lets them go, waits for one and gives the app half a second to handle it. */
    private static void leaveBeforeTheAnswer(String path, Callable<?> leave) throws Exception {
        // released[0] is the gate the test opens; released[1] becomes true once the real handler
        // has answered.
        boolean[] released = {false, false};
        Backend.Handler[] original = new Backend.Handler[1];
        original[0] = BACKEND.on(path, r -> {
            awaitInBackend(() -> released[0]);
            Map<String, Object> answer = original[0].handle(r);
            released[1] = true;
            return answer;
        });
        try {
            leave.call();
            // The gate opens only after leave has run, so the answer reaches a screen that is
            // already gone.
            stored(() -> released[0] = true);
            waitFor(() -> stored(() -> released[1]));
        } finally {
            stored(() -> released[0] = true);
            BACKEND.on(path, original[0]);
        }
        // Half a second of wall-clock time, pumping the main looper every 10 ms, so the app's
        // response callback runs on the main thread after the screen is gone.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The lines of a chat screen's message list, oldest first. */
    private static List<String> chatMessages(Activity chat) {
        elapse();
        List<View> views = new ArrayList<>();
        collect(chat.getWindow().getDecorView(), views);
        List<String> lines = new ArrayList<>();
        for (View view : views) {
            // The rows of every ListView on the screen are joined in adapter order.
            if (view instanceof ListView) for (int i = 0; i < ((ListView) view).getCount(); i++) lines.addAll(row((ListView) view, i));
        }
        return lines;
    }

    @Test
    public void aMessageTypedInChatReachesThePeer() throws Exception {
        String me = user("王工");
        String peer = user("李工");
        befriend(peer, me);
        Activity chat = chatFromContacts(main(me, PASSWORD), "李工");
        type(chat, "明天开会");
        // The typed text must reach the peer's queue on the backend, then show in the sender's own
        // chat.
        waitFor(() -> queued(peer).contains("明天开会"));
        assertTrue(shown(chat).contains("明天开会"));
    }

    @Test
    public void aProjectGroupChatReceivesAndSendsToAllMembers() throws Exception {
        String me = user("王工");
        String founder = user("张总");
        String member = user("李工");
        String group = found(founder, "滨江大厦", me, member).getString("group_id");
        MainActivity main = main(me, PASSWORD);
        main.findViewById(R.id.linear_tab3).performClick();

        send(member, group, true, "结构图已上传");
        waitFor(() -> "1".equals(badge(main, R.id.new_num)));
        ListView list = messages(main, 1);
        // A group row is named after the project, not after its group id.
        assertEquals(Arrays.asList("滨江大厦", "结构图已上传", "1"), row(list, 0));
        tapRow(list, 0);
        Intent intent = started(main);
        assertEquals(2, intent.getIntExtra("chatType", 0));
        Activity chat = open(intent);
        // the members came into the friends cache on the tap, so the sender has a name
        assertTrue(shown(chat).containsAll(Arrays.asList("滨江大厦", "李工: 结构图已上传")));

        type(chat, "收到");
        // One typed message must be queued for both other members of the group.
        waitFor(() -> queued(member).contains("收到") && queued(founder).contains("收到"));
        send(member, group, true, "好的");
        waitFor(() -> shown(chat).contains("李工: 好的"));
        // A message arriving while the group chat is open leaves nothing unread.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(group, true).getUnreadMsgCount());
    }

    @Test
    public void leavingBeforeAProjectChatsMembersComeOpensNothing() throws Exception {
        String me = user("王工");
        String founder = user("张总");
        String group = found(founder, "滨江大厦", me).getString("group_id");
        signIn(me, PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.linear_tab3).performClick();
        send(founder, group, true, "开会");
        waitFor(() -> "1".equals(badge(main, R.id.new_num)));
        ListView list = messages(main, 1);
        // Tapping the row asks admin/project_member_user for the members, and the main screen is
        // destroyed before that answer arrives.
        leaveBeforeTheAnswer("admin/project_member_user", () -> {
            tapRow(list, 0);
            return controller.pause().stop().destroy();
        });
        // The late answer still fills the friends cache, but no activity is started from the
        // destroyed screen.
        assertTrue(prefs().getString("friends", "").contains(founder));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void invitationsReachTheInvitedUsersListenersAndBadge() throws Exception {
        String me = user("王工");
        String friend = user("李工");
        String founder = user("张总");
        JSONObject project = found(founder, "滨江大厦");
        signIn(friend, PASSWORD);
        Activity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_phone)).setText(me);
        add.findViewById(R.id.tv_right).performClick();
        Activity verification = open(started(add));
        verification.findViewById(R.id.tv_right).performClick();
        // The verification screen must finish and the contact invitation must wait in the invited
        // user's queue.
        waitFor(() -> verification.isFinishing() && queued(me).contains("contact_invited"));
        signOut();
        post("admin/invitation", "project_id", project.getString("project_id"), "project_phone", founder,
                "project_member_phone", me, "role", "2");

        // the invited user, who logged in before, opens the app: the chat client takes the invitations before MainActivity listens
        prefs().edit().putString("user_phone", me).putString("user_password", PASSWORD).commit();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Waiting until StartActivity has started the next screen and the invited user's queue is
        // empty makes the chat client take both invitations before MainActivity exists.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null && queued(me).isEmpty());
        elapse();
        MainActivity main = (MainActivity) open(next(start));
        // The badge must count both the contact invitation and the project invitation.
        waitFor(() -> "2".equals(badge(main, R.id.tv_num)));
    }

    @Test
    public void theTitleBarOpensTheFriendAndDeletingHimClosesTheChat() throws Exception {
        String me = user("王工");
        String peer = user("李工");
        befriend(peer, me);
        Activity chat = chatFromContacts(main(me, PASSWORD), "李工");
        chat.findViewById(R.id.image_right).performClick();
        Intent intent = next(chat);
        assertEquals(peer, intent.getStringExtra("user_phone"));
        Activity information = open(intent);
        waitFor(() -> shown(information).contains("李工"));
        information.findViewById(R.id.tv_btn).performClick();
        waitFor(information::isFinishing);
        // Result code 2 reports the deleted friend back to the chat.
        assertEquals(2, shadowOf(information).getResultCode());
        assertFalse(BACKEND.store.users.get(me).friends.contains(peer));

        // Feeding that result to the chat closes it and passes code 2 on.
        shadowOf(chat).receiveResult(intent, 2, null);
        assertTrue(chat.isFinishing());
        assertEquals(2, shadowOf(chat).getResultCode());
    }

    @Test
    public void leavingAFriendsProfileBeforeItComesIsNoCrash() throws Exception {
        String me = user("王工");
        String peer = user("李工");
        signIn(me, PASSWORD);
        Intent intent = new Intent().putExtra("user_phone", peer);
        // Nothing is asserted: the test passes if the late profile answer to a destroyed screen
        // throws nothing.
        leaveBeforeTheAnswer("admin/user_show_user", () ->
                Robolectric.buildActivity(FriendInformationActivity.class, intent).setup().pause().stop().destroy());
    }

    @Test
    public void theTitleBarOpensTheProjectAndLeavingItClosesTheChat() throws Exception {
        String me = user("王工");
        String founder = user("张总");
        JSONObject project = found(founder, "滨江大厦", me);
        String group = project.getString("group_id");
        MainActivity main = main(me, PASSWORD);
        main.findViewById(R.id.linear_tab3).performClick();
        send(founder, group, true, "开会");
        waitFor(() -> "1".equals(badge(main, R.id.new_num)));
        tapRow(messages(main, 1), 0);
        Activity chat = open(started(main));

        chat.findViewById(R.id.image_right).performClick();
        Intent intent = next(chat);
        // The project screen gets both the numeric project id and the group id.
        assertEquals(project.getInt("project_id"), intent.getIntExtra("project_id", 0));
        assertEquals(group, intent.getStringExtra("group_id"));
        Activity space = open(intent);
        waitFor(() -> shown(space).contains("张总"));
        space.findViewById(R.id.tv_sign_out).performClick();
        waitFor(space::isFinishing);
        assertFalse(BACKEND.store.projects.get(project.getInt("project_id")).members.contains(me));
        // Leaving the project also drops its conversation from the chat SDK.
        assertFalse(EMClient.getInstance().chatManager().getAllConversations().containsKey(group));

        // Result 2 from the project screen closes the chat as well.
        shadowOf(chat).receiveResult(intent, 2, null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void conversationsAreNamedFromTheCachesAndOnlyCachedOnesOpen() throws Exception {
        String me = user("王工");
        String stranger = user("路人");
        String founder = user("张总");
        MainActivity main = main(me, PASSWORD);
        // a project made after MainActivity cached the projects
        String group = found(founder, "新项目", me).getString("group_id");
        main.findViewById(R.id.linear_tab3).performClick();
        send(stranger, me, false, "你好");
        send(founder, group, true, "欢迎");
        waitFor(() -> "2".equals(badge(main, R.id.new_num)));

        ListView list = messages(main, 2);
        // Neither the new project nor the stranger is in the app's caches, so the rows show the
        // raw group id and phone instead of names.
        assertEquals(Arrays.asList(group, "欢迎", "1"), row(list, 0));
        assertEquals(Arrays.asList(stranger, "你好", "1"), row(list, 1));
        tapRow(list, 0);
        tapRow(list, 1);
        shown(main);
        // Tapping a conversation that is not cached starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aProjectChatOpensWithAnEmptyFriendsCache() throws Exception {
        String me = user("王工");
        String founder = user("张总");
        String group = found(founder, "滨江大厦", me).getString("group_id");
        MainActivity main = main(me, PASSWORD);
        // as while MainActivity's friend request has not answered
        prefs().edit().remove("friends").commit();
        main.findViewById(R.id.linear_tab3).performClick();
        send(founder, group, true, "开会");
        waitFor(() -> "1".equals(badge(main, R.id.new_num)));
        tapRow(messages(main, 1), 0);
        // The sender's name must still appear even with no cached friends, so it has to come from
        // the members fetched on the tap.
        assertTrue(shown(open(started(main))).contains("张总: 开会"));
    }
}
