/*
 * Runs the Contacts tab and its friend and project-group jobs as users would. Each test registers
 * its own users on the test backend. Setup mostly goes straight to the backend (register, update
 * the profile, befriend, ask, found a project), so every test starts from a known state. The app
 * is then signed in as one user and driven through MainActivity and the screens it opens. Results
 * are checked on screen, in toasts and badges, and in the backend's stored friends, projects and
 * chat events. The helpers wait on lists because those lists fill only once their requests are
 * answered.
 */
package cad.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.LandaRex.LandaRexSample.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cad.AppTest;
import cad.common.activity.MainActivity;
import cad.common.model.AgentModel;
import cad.common.model.FriendRequestModel;
import cad.common.model.GroupRequestModel;
import cad.common.model.ProjectMemberModel;
import cad.contacts.activity.PhoneBookActivity;
import cad.contacts.activity.SaoYiSaoActivity;
import cad.contacts.adapter.ListAgentManagerAdapter;
import cad.contacts.adapter.MemberGridAdapter;
import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;
import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.bingoogolapple.qrcode.core.QRCodeView;

/** The Contacts tab and the friends jobs, each run by two (or more) registered users. */
public class FriendsTest extends AppTest {

    /**
     * The one password every user here gets, so a sign-in needs only the phone.
     */
    private static final String PW = "pw123456";

    /** A registered user with that name, set as the profile screen would; gives the phone. */
    private static String user(String name) throws Exception {
        String phone = register(PW);
        // Age 30 and working time 3 are what the friend-information test later reads back, as "30岁
        // 职称无" and in the more-info fields.
        post("admin/update_user", "user_id", id(phone) + "", "user_name", name, "user_age", "30",
                "user_working_time", "3", "user_contact_phone", phone, "user_email", "a@b.c");
        return phone;
    }

    private static String friendsOf(String phone) throws Exception {
        return post("admin/friends_select", "user_id", id(phone) + "");
    }

    /** from asks to be to's friend, as from's client does (AddFriendActivity, FriendVerification). */
    private static void ask(String from, String to) throws Exception {
        // Both posts are needed. add_friends records the request the new-friends list shows, and
        // chat/invite sends the chat event the invitee's app reacts to, e.g. by reloading its
        // counts.
        post("admin/add_friends", "user_phone", from, "user_id", id(from) + "", "user_phones", to, "note", "");
        post("chat/invite", "from", from, "to", to, "reason", "");
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Signs in, opens MainActivity and its Contacts tab; gives it once the friend list is shown. */
    private static MainActivity contactsTab(String phone) throws Exception {
        MainActivity main = main(phone, PW);
        main.findViewById(R.id.linear_tab2).performClick();
        // The Contacts fragment builds its views after the tab is tapped, and its list gets an
        // adapter once the friends load, so both are waited for.
        waitFor(() -> main.findViewById(R.id.listView) != null && list(main).getAdapter() != null);
        return main;
    }

    /** The rows of a list as a user sees them. */
    private static List<String> rows(ListView list) {
        // populateItems makes the ListView lay out its rows so their texts can be read; without it
        // the list may have no child views.
        shadowOf(list).populateItems();
        return texts(list);
    }

    private static String badge(BGABadgeTextView badge) {
        // An empty string stands for no badge, so tests compare with "" rather than checking
        // visibility apart.
        return badge.isShowBadge() ? badge.getBadgeViewHelper().getBadgeText() : "";
    }

    /** The "+" popup's entry with that id. */
    private static void popup(MainActivity main, int id) {
        main.findViewById(R.id.image_right).performClick();
        // The popup is not part of the activity's layout, so its entry is reached through the
        // latest popup window the application shadow recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** As the founder: Contacts tab → my project groups → the project → its space (from the group chat). */
    private static Activity projectSpace(String phone) throws Exception {
        MainActivity main = contactsTab(phone);
        main.findViewById(R.id.linear_my_project_team).performClick();
        // The founder's group is row 0 of list_create, and it opens the group chat. The chat's
        // right icon leads to the project space, which is ready once its member grid has an
        // adapter.
        Activity teams = open(next(main));
        waitFor(() -> ((ListView) teams.findViewById(R.id.list_create)).getAdapter() != null);
        tapRow(teams.findViewById(R.id.list_create), 0);
        Activity chat = open(started(teams));
        chat.findViewById(R.id.image_right).performClick();
        Activity space = open(next(chat));
        waitFor(() -> ((RecyclerView) space.findViewById(R.id.rcv_member)).getAdapter() != null);
        return space;
    }

    /**
     * Taps accept on the first two rows of a request list, the second while the first waits (its progress
     * dialog sent back); the backend answers the second row's request (whose key is phone) only once the
     * app has handled the first answer. Both rows then leave the list.
     */
    private static void acceptTwoAtOnce(ListView requests, String path, String key, String phone) throws Exception {
        boolean[] firstHandled = {false};
        Backend.Handler[] original = new Backend.Handler[1];
        original[0] = BACKEND.on(path, r -> {
            // Only the request whose key parameter equals the given phone is held. It waits on the
            // store's monitor up to 100 ms at a time, rechecking the flag, while any other request
            // goes through at once.
            try {
                while (phone.equals(r.params.get(key)) && !firstHandled[0]) BACKEND.store.wait(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait; the interrupt flag is set again for the caller, and
                // the request is then answered as usual.
                Thread.currentThread().interrupt();
            }
            return original[0].handle(r);
        });
        try {
            shadowOf(requests).populateItems();
            requests.getChildAt(0).findViewById(R.id.tv_add).performClick();
            // The first tap shows a progress dialog; pressing back on it leaves the first request
            // pending while the list can be tapped again.
            ShadowDialog.getLatestDialog().onBackPressed();
            requests.getChildAt(1).findViewById(R.id.tv_add).performClick();
            // The first row leaves the list while the second request is still held, and only then
            // is the flag set. The second answer therefore arrives after the list has already
            // shrunk by one.
            waitFor(() -> requests.getAdapter().getCount() == 1);
            stored(() -> firstHandled[0] = true);
            waitFor(() -> requests.getAdapter().getCount() == 0);
        } finally {
            // Setting the flag again in finally frees any held request thread even when an
            // assertion fails, before the original handler is put back.
            stored(() -> firstHandled[0] = true);
            BACKEND.on(path, original[0]);
        }
    }

    @Test
    public void contactsPageGroupsFriendsByPinyinWithHashLastAndOpensOne() throws Exception {
        String me = user("小明"), zhang = user("张三");
        // Friendships are made from either side, as befriend(other, me) or befriend(me, other),
        // and both kinds must appear in me's list.
        befriend(zhang, me);
        befriend(me, user("9号"));
        befriend(me, user("Tom"));
        befriend(user("李四"), me);
        MainActivity main = contactsTab(me);
        // Friends are grouped by the first letter of the name's pinyin or Latin spelling, with a
        // letter heading each group; a name that starts with neither, like 9号, goes under # at the
        // end.
        assertEquals("[L, 李四, T, Tom, Z, 张三, #, 9号]", rows(list(main)).toString());
        // There are no pending requests, so the new-friend badge is hidden.
        assertEquals("", badge(main.findViewById(R.id.tv_new_friend)));
        // Index 2 is the third friend in sorted order, 张三, so the letter headings are not rows of
        // their own.
        tapRow(list(main), 2);
        Intent chat = next(main);
        assertEquals(zhang, chat.getStringExtra("userId"));
        Activity chatScreen = open(chat);
        chatScreen.findViewById(R.id.image_right).performClick();
        // The chat's right icon opens the friend's information page, which loads name and phone
        // from the backend, hence the wait.
        Activity info = open(next(chatScreen));
        waitFor(() -> text(info, R.id.tv_name).equals("张三"));
        assertEquals(zhang, text(info, R.id.tv_phone));
    }

    @Test
    public void searchFindsAFriendAndOpensTheChat() throws Exception {
        String me = user("小明"), zhang = user("张三");
        befriend(zhang, me);
        befriend(me, user("李四"));
        MainActivity main = contactsTab(me);
        main.findViewById(R.id.image_right2).performClick();
        Activity search = open(next(main));
        ((EditText) search.findViewById(R.id.edit_search)).setText("张");
        // Typing filters the friends; the results list gets an adapter once the search has run.
        waitFor(() -> list(search).getAdapter() != null);
        assertEquals("[Z, 张三]", rows(list(search)).toString());
        tapRow(list(search), 0);
        assertEquals(zhang, next(search).getStringExtra("userId"));
    }

    @Test
    public void addFriendByPhoneAndTheOtherSeesTheRequest() throws Exception {
        String me = user("小明"), other = user("王五");
        MainActivity main = contactsTab(me);
        // linear_add is the popup's add-friend entry.
        popup(main, R.id.linear_add);
        Activity add = open(next(main));
        ((EditText) add.findViewById(R.id.et_phone)).setText(other);
        add.findViewById(R.id.tv_right).performClick();
        Activity verify = open(started(add));
        // The verification screen shows the found user's name and a default note made from the
        // asker's own name.
        assertEquals("王五", text(verify, R.id.tv_name));
        assertEquals("我是小明", text(verify, R.id.et_note));
        verify.findViewById(R.id.tv_right).performClick();
        waitFor(verify::isFinishing);
        assertEquals("请求已经发出，等待对方同意", ShadowToast.getTextOfLatestToast());
        // The request reaches the other user as a chat event of kind contact_invited; it is waited
        // for because it is posted as the screen finishes.
        waitFor(() -> BACKEND.store.chatEvents.containsKey(other));
        assertEquals("contact_invited", BACKEND.store.chatEvents.get(other).get(0).get("kind"));
        // Signing out and opening the Contacts tab as the other user, in the same process, shows
        // their badge counting the one pending request.
        signOut();
        MainActivity theirs = contactsTab(other);
        waitFor(() -> badge(theirs.findViewById(R.id.tv_new_friend)).equals("1"));
        theirs.findViewById(R.id.linear_new_friend).performClick();
        // A request row shows the asker's name, the note, and the accept and delete buttons.
        assertEquals("[小明, 我是小明, 接受, 删除]", rows(list(open(next(theirs)))).toString());
    }

    @Test
    public void acceptingARequestMakesBothFriends() throws Exception {
        String me = user("小明"), zhang = user("张三");
        ask(zhang, me);
        signIn(me, PW);
        // The controller is kept so the activity can later be taken through pause, stop, restart
        // and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.linear_tab2).performClick();
        // The badge view exists only once the tab's fragment is built, hence the null check before
        // reading it.
        waitFor(() -> main.findViewById(R.id.tv_new_friend) != null && badge(main.findViewById(R.id.tv_new_friend)).equals("1"));
        main.findViewById(R.id.linear_new_friend).performClick();
        Activity requests = open(next(main));
        shadowOf(list(requests)).populateItems();
        list(requests).getChildAt(0).findViewById(R.id.tv_add).performClick();
        waitFor(() -> list(requests).getAdapter().getCount() == 0);
        // back on the Contacts tab, which reloads as it starts again
        controller.pause().stop().restart().resume();
        // After the reload the list must hold the one new friend and the badge must have cleared.
        waitFor(() -> list(main).getCount() == 1 && badge(main.findViewById(R.id.tv_new_friend)).isEmpty());
        assertEquals("[Z, 张三]", rows(list(main)).toString());
        // Accepting sends the asker a chat event of kind contact_agreed.
        assertEquals("contact_agreed", BACKEND.store.chatEvents.get(zhang).get(0).get("kind"));
        signOut();
        // The friendship holds from both sides: the asker's list shows the accepter under X.
        assertEquals("[X, 小明]", rows(list(contactsTab(zhang))).toString());
    }

    @Test
    public void twoRequestsAcceptedAtOnceMakeBothFriends() throws Exception {
        String me = user("小明"), zhang = user("张三"), li = user("李四");
        ask(zhang, me);
        ask(li, me);
        MainActivity main = contactsTab(me);
        waitFor(() -> badge(main.findViewById(R.id.tv_new_friend)).equals("2"));
        main.findViewById(R.id.linear_new_friend).performClick();
        ListView requests = list(open(next(main)));
        // Item 1 is the second request, and its asker's phone picks which admin/deal call to hold,
        // matched on the user_phone parameter.
        acceptTwoAtOnce(requests, "admin/deal", "user_phone", ((FriendRequestModel.RequestBean) requests.getAdapter().getItem(1)).user_phone);
        assertTrue(friendsOf(me).contains(zhang) && friendsOf(me).contains(li));
    }

    @Test
    public void requestCountsFollowWhatIsPending() throws Exception {
        String me = user("小明");
        ask(user("张三"), me);
        ask(user("李四"), me);
        MainActivity main = contactsTab(me);
        BGABadgeTextView pending = main.findViewById(R.id.tv_new_friend);
        // Two badges track the pending count, one on the new-friends entry and one on the tab
        // (tv_num); they must agree at every count.
        BGABadgeLinearLayout tab = main.findViewById(R.id.tv_num);
        waitFor(() -> badge(pending).equals("2"));
        assertEquals("2", tab.getBadgeViewHelper().getBadgeText());
        // a third request while the page is open: the chat invitation makes it reload
        ask(user("王五"), me);
        waitFor(() -> badge(pending).equals("3"));
        assertEquals("3", tab.getBadgeViewHelper().getBadgeText());
    }

    @Test
    public void contactsPageAndNewFriendsWorkBeforeTheirDataHasCome() throws Exception {
        String me = user("小明");
        befriend(user("张三"), me);
        // The friends cache is removed right after MainActivity opens, to match the moment before
        // its friend list has come in.
        MainActivity main = main(me, PW);
        // the friends cache empty, as while MainActivity's own friend list has not come in
        prefs().edit().remove("friends").commit();
        main.findViewById(R.id.linear_tab2).performClick();
        // Running the pending fragment transactions builds the Contacts page at once, before any
        // reply, so new friends is tapped on a page with no data.
        main.getSupportFragmentManager().executePendingTransactions();
        // new friends tapped before the request list has come in
        main.findViewById(R.id.linear_new_friend).performClick();
        // The requests page opens with an empty list rather than failing when its data has not
        // come in.
        assertEquals(0, list(open(next(main))).getAdapter().getCount());
        // Once the friends do arrive, the contacts list shows them.
        waitFor(() -> list(main).getAdapter() != null);
        assertEquals("[Z, 张三]", rows(list(main)).toString());
    }

    @Test
    public void invitationToAProjectIsAccepted() throws Exception {
        String me = user("小明"), founder = user("张三");
        // found(...) creates the project with the founder and gives it back; project_id is read
        // from it.
        int project = found(founder, "一号楼").getInt("project_id");
        // The founder invites me through the backend, so the invitation appears on my
        // project-groups page.
        post("admin/invitation", "project_id", project + "", "project_phone", founder, "role", "2", "project_member_phone", me);
        MainActivity main = contactsTab(me);
        main.findViewById(R.id.linear_my_project_team).performClick();
        Activity teams = open(next(main));
        RecyclerView invitations = teams.findViewById(R.id.list_yaoqing);
        // Invitations sit in a RecyclerView; one child means the single invitation has been bound.
        waitFor(() -> invitations.getAdapter() != null && invitations.getChildCount() == 1);
        assertEquals("[一号楼, 接受]", texts(invitations).toString());
        // tv_remove is the button that reads 接受 in the row; tapping it accepts the invitation and
        // the page finishes.
        invitations.getChildAt(0).findViewById(R.id.tv_remove).performClick();
        waitFor(teams::isFinishing);
        assertEquals("已成功加入该项目组", ShadowToast.getTextOfLatestToast());
        assertTrue(BACKEND.store.projects.get(project).members.contains(me));
        // Joining also saves the project into the preferences cache under "projects".
        assertTrue(prefs().getString("projects", "").contains("一号楼"));
    }

    @Test
    public void joinRequestToMyProjectIsApproved() throws Exception {
        String me = user("小明"), other = user("王五");
        int project = found(me, "一号楼").getInt("project_id");
        // add_project posted as the other user asks to join my project, so the request shows in
        // the members page's request list.
        post("admin/add_project", "user_id", id(other) + "", "project_id", project + "");
        Activity space = projectSpace(me);
        space.findViewById(R.id.ll_member).performClick();
        Activity members = open(next(space));
        waitFor(() -> ((ListView) members.findViewById(R.id.list_request)).getAdapter() != null);
        ListView requests = members.findViewById(R.id.list_request);
        // The row layout matches friend requests: name, note, accept, delete.
        assertEquals("[王五, 我是王五, 接受, 删除]", rows(requests).toString());
        requests.getChildAt(0).findViewById(R.id.tv_add).performClick();
        waitFor(() -> requests.getAdapter().getCount() == 0);
        assertEquals("已同意", ShadowToast.getTextOfLatestToast());
        assertTrue(BACKEND.store.projects.get(project).members.contains(other));
    }

    @Test
    public void twoJoinRequestsApprovedAtOnceBothJoin() throws Exception {
        String me = user("小明"), wang = user("王五"), zhao = user("赵六");
        int project = found(me, "一号楼").getInt("project_id");
        post("admin/add_project", "user_id", id(wang) + "", "project_id", project + "");
        post("admin/add_project", "user_id", id(zhao) + "", "project_id", project + "");
        Activity space = projectSpace(me);
        space.findViewById(R.id.ll_member).performClick();
        Activity members = open(next(space));
        ListView requests = members.findViewById(R.id.list_request);
        waitFor(() -> requests.getAdapter() != null);
        // The second row's request is held by its project_member_phone parameter on
        // admin/project_add_join.
        acceptTwoAtOnce(requests, "admin/project_add_join", "project_member_phone",
                ((GroupRequestModel.GroupRequestBean) requests.getAdapter().getItem(1)).user_phone);
        assertTrue(BACKEND.store.projects.get(project).members.containsAll(Arrays.asList(wang, zhao)));
    }

    @Test
    public void scanningAddsAFriendOrAsksToJoinAProject() throws Exception {
        String me = user("小明"), other = user("王五");
        // The other user founds the project, so scanning its code makes me ask to join it.
        int project = found(other, "一号楼").getInt("project_id");
        MainActivity main = contactsTab(me);
        popup(main, R.id.linear_sao);
        Intent scanner = next(main);
        SaoYiSaoActivity scan = (SaoYiSaoActivity) open(scanner);
        // "D+" followed by a phone is a user's code; scanning it sends the other user a friend
        // request from me.
        scan.onScanQRCodeSuccess("D+" + other);
        // A successful scan finishes the scanner at once; the request is sent after that, hence
        // the wait.
        assertTrue(scan.isFinishing());
        waitFor(() -> BACKEND.store.chatEvents.containsKey(other));
        assertTrue(post("admin/friends_request", "user_id", id(other) + "").contains("\"user_phone\":\"" + me + "\""));
        // the project space's QR code: "D+" and the project id
        scan = (SaoYiSaoActivity) open(scanner);
        scan.onScanQRCodeSuccess("D+" + project);
        // The join request shows in the project's join query, asked as the founder.
        waitFor(() -> post("admin/project_join_query", "project_id", project + "", "user_id", id(other) + "").contains(me));
        scan = (SaoYiSaoActivity) open(scanner);
        // A code that does not start with D+ is refused with a toast.
        scan.onScanQRCodeSuccess("http://example.com");
        waitForToast("无效的操作");
    }

    @Test
    public void theScannerReleasesTheCameraWhileNotShownAndScansAgainAfter() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Registering a back camera gives the scanner a camera to open under Robolectric.
        ShadowCamera.addCameraInfo(0, back);
        // mCamera and mSpotAble are private to QRCodeView and are read by reflection, to see the
        // camera it holds and whether it is scanning.
        Field camera = QRCodeView.class.getDeclaredField("mCamera"), spotting = QRCodeView.class.getDeclaredField("mSpotAble");
        camera.setAccessible(true);
        spotting.setAccessible(true);
        ActivityController<SaoYiSaoActivity> controller = Robolectric.buildActivity(SaoYiSaoActivity.class).setup();
        QRCodeView view = controller.get().findViewById(R.id.zx_view);
        Camera held = (Camera) camera.get(view);
        // Going to the background must release the camera it held.
        controller.pause().stop();
        assertTrue(shadowOf(held).isReleased());
        controller.restart().resume();
        // The field is read again after coming back: the camera now held must not be released, and
        // spotting must be on again.
        assertFalse(shadowOf((Camera) camera.get(view)).isReleased());
        assertTrue(spotting.getBoolean(view));
    }

    @Test
    public void phoneBookShowsEachContactAsFriendAddableOrInvitable() throws Exception {
        String me = user("小明"), zhang = user("张三"), li = user("李四");
        befriend(zhang, me);
        // The numbers are written as a phone book might, with spaces or a dash, and the rows show
        // them as plain digits, so the screen must strip those separators to match users. The
        // third number matches no user here and gets the invite button.
        phoneBook("张三", zhang.substring(0, 3) + " " + zhang.substring(3, 7) + " " + zhang.substring(7),
                "老李", li.substring(0, 3) + "-" + li.substring(3), "王五", "18800000000");
        MainActivity main = contactsTab(me);
        main.findViewById(R.id.linear_phone_book).performClick();
        Activity book = open(next(main));
        // Contacts appear before their statuses, so the wait is for the friend's status text.
        waitFor(() -> rows(list(book)).contains("已添加"));
        // Rows are sorted by the contact's name, not the registered one. Each row shows the
        // digits-only number and a status: 添加 for a registered non-friend, 邀请 for an unknown
        // number, 已添加 for a friend.
        assertEquals("[L, 老李, " + li + ", 添加, W, 王五, 18800000000, 邀请, Z, 张三, " + zhang + ", 已添加]", rows(list(book)).toString());
        // Row 1 is 王五, whose button opens an SMS to that number.
        list(book).getChildAt(1).findViewById(R.id.tv_state).performClick();
        Intent sms = next(book);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:18800000000", sms.getDataString());
        // Row 0 is 老李, whose button opens the friend verification screen with the registered name
        // 李四, not the phone book's.
        list(book).getChildAt(0).findViewById(R.id.tv_state).performClick();
        Activity verify = open(started(book));
        assertEquals("李四", text(verify, R.id.tv_name));
        assertEquals(li, text(verify, R.id.tv_phone));
        book.findViewById(R.id.image_right).performClick();
        Activity search = open(next(book));
        ((EditText) search.findViewById(R.id.edit_search)).setText("张");
        assertEquals("[Z, 张三, " + zhang + ", 已添加]", rows(list(search)).toString());
        ((EditText) search.findViewById(R.id.edit_search)).setText(li.substring(4));
        // Searching by the phone's digits from the fifth on matches only 老李's row.
        assertEquals("[L, 老李, " + li + ", 添加]", rows(list(search)).toString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        main.findViewById(R.id.linear_phone_book).performClick();
        Activity refused = open(next(main));
        // The refusal is delivered by hand as the user's answer to the prompt; the page must
        // toast, and its search must then find nothing.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请检查权限", ShadowToast.getTextOfLatestToast());
        refused.findViewById(R.id.image_right).performClick();
        Activity empty = open(next(refused));
        ((EditText) empty.findViewById(R.id.edit_search)).setText("张");
        assertEquals(0, list(empty).getAdapter().getCount());
    }

    @Test
    public void phoneBookShowsTheStatusesWhenContactsAreAllowedAtThePrompt() throws Exception {
        String me = user("小明"), zhang = user("张三");
        befriend(zhang, me);
        phoneBook("张三", zhang);
        // The screen opens without the permission; granting it and delivering the result must then
        // load the contacts without reopening.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        signIn(me, PW);
        Activity book = open(new Intent(RuntimeEnvironment.getApplication(), PhoneBookActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        book.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> rows(list(book)).contains("已添加"));
        assertEquals("[Z, 张三, " + zhang + ", 已添加]", rows(list(book)).toString());
    }

    @Test
    public void friendInformationShowsMoreAndDeletesTheFriend() throws Exception {
        String me = user("小明"), zhang = user("张三");
        befriend(zhang, me);
        MainActivity main = contactsTab(me);
        // The only friend is row 0.
        tapRow(list(main), 0);
        Activity chat = open(next(main));
        chat.findViewById(R.id.image_right).performClick();
        Intent toInfo = next(chat);
        Activity info = open(toInfo);
        waitFor(() -> text(info, R.id.tv_name).equals("张三"));
        // The age 30 comes from user(...), and with no title set the line ends in 职称无.
        assertEquals("30岁 职称无", text(info, R.id.tv_age));
        info.findViewById(R.id.linear_more).performClick();
        Activity more = open(next(info));
        assertEquals("30", text(more, R.id.tv_age));
        assertEquals("3", text(more, R.id.tv_work_time));
        // On a friend's page the button is the delete one.
        assertEquals("删除好友", text(info, R.id.tv_btn));
        info.findViewById(R.id.tv_btn).performClick();
        waitFor(info::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting finishes the information page with result code 2.
        assertEquals(2, shadowOf(info).getResultCode());
        assertFalse(friendsOf(me).contains(zhang));
        // That result is handed to the chat screen as if returning to it; the chat must then
        // finish too, since the friend is gone.
        shadowOf(chat).receiveResult(toInfo, 2, null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void friendCheckOffersAMessageToFriendsAndAddingToOthers() throws Exception {
        String me = user("小明"), friend = user("张三"), stranger = user("王五");
        befriend(friend, me);
        // The extra phones passed to found(...) make those users members of the project at
        // creation.
        found(me, "一号楼", friend, stranger);
        Activity space = projectSpace(me);
        RecyclerView grid = space.findViewById(R.id.rcv_member);
        // There are four cells: the three members and an add cell with no text, so texts lists
        // three names with the founder last.
        waitFor(() -> grid.getChildCount() == 4);
        assertEquals("[张三, 王五, 小明]", texts(grid).toString());
        grid.getChildAt(2).findViewById(R.id.ll_content).performClick();
        Activity self = open(next(space));
        // On one's own page the action button is hidden.
        assertEquals(View.GONE, self.findViewById(R.id.tv_btn).getVisibility());
        grid.getChildAt(0).findViewById(R.id.ll_content).performClick();
        Activity ofFriend = open(next(space));
        // The button's text is set only after the page learns whether the person is a friend,
        // hence the wait.
        waitFor(() -> text(ofFriend, R.id.tv_btn).equals("发消息"));
        ofFriend.findViewById(R.id.tv_btn).performClick();
        Intent chat = next(ofFriend);
        assertEquals(friend, chat.getStringExtra("userId"));
        assertEquals("张三", chat.getStringExtra("name"));
        grid.getChildAt(1).findViewById(R.id.ll_content).performClick();
        Activity ofStranger = open(next(space));
        waitFor(() -> text(ofStranger, R.id.tv_btn).equals("加好友"));
        // Adding from here sends a friend request, which then shows in the stranger's request
        // list.
        ofStranger.findViewById(R.id.tv_btn).performClick();
        waitFor(ofStranger::isFinishing);
        assertTrue(post("admin/friends_request", "user_id", id(stranger) + "").contains("\"user_phone\":\"" + me + "\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theAddCellOnAHolderThatShowedAMemberShowsNoMember() throws Exception {
        ProjectMemberModel.ProjectMemberBean member = new ProjectMemberModel.ProjectMemberBean();
        member.user_name = "张三";
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 5));
        RecyclerView.Adapter adapter = new MemberGridAdapter(activity, Collections.singletonList(member), "1", 0);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        // One member gives two positions: the member at 0 and the add cell at 1.
        adapter.bindViewHolder(holder, 0);
        assertEquals("张三", text(holder.itemView, R.id.text));
        // Binding the add cell into the holder that just showed 张三 must clear the name and set the
        // add image, so a reused holder shows no leftover member.
        adapter.bindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.text));
        ImageView image = holder.itemView.findViewById(R.id.image);
        assertEquals(R.mipmap.tianjia0, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void agentRowsShowThePersonWithCancelBehind() throws Exception {
        AgentModel.AgentBean agent = new AgentModel.AgentBean();
        agent.user_name = "张三";
        Activity activity = Robolectric.setupActivity(Activity.class);
        // getView with no convertView and no parent builds a fresh row; the third argument is null
        // because nothing is tapped.
        ViewGroup row = (ViewGroup) new ListAgentManagerAdapter(activity, Collections.singletonList(agent), null).getView(0, null, null);
        // the row's own view fills it; the swipe-revealed cancel lies after it
        assertNotNull(row.getChildAt(0).findViewById(R.id.tv_name));
        assertNotNull(row.getChildAt(1).findViewById(R.id.tv_agent_manager));
    }
}
