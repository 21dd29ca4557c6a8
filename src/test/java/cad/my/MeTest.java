/*
 * Robolectric tests of the Me tab that sign a freshly registered user in, tap through the Me
 * page's rows the way a user would, and check both the screens and what the test backend's store
 * holds afterwards. Most tests get the page from mePage, which also sets the shared main activity,
 * and then open its screens with fromMe, so mePage must run before fromMe. Screen changes are
 * followed by reading the next started intent and opening it by hand. For timing cases, hold swaps
 * in a backend handler that blocks on the gate flags until release, and each test puts the
 * replaced handler back in a finally block.
 */
package cad.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.hyphenate.chat.EMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;
import cad.AppTest;
import cad.common.activity.MainActivity;
import cad.my.fragment.MyPageFragment;
import com.LandaRex.LandaRexSample.R;

/** The Me tab's jobs, each run from the main screen's Me tab as a user taps through them. */
public class MeTest extends AppTest {

    /**
     * Password used for every account these tests register and sign in.
     */
    private static final String PW = "pw123456";
    /**
     * Main screen of the current test, set by mePage and read by fromMe and by tests that go back
     * to its tabs or hand it results.
     */
    private Activity main;

    /** Signs in, opens the main screen, taps the Me tab; gives the Me page once its header has loaded. */
    private View mePage(String phone) throws Exception {
        // Replaces main on each call, so a test that calls mePage twice only keeps the second
        // screen.
        main = main(phone, PW);
        tap(main, R.id.linear_tab4);
        // Looks through the fragment manager's fragments for the Me page, which the tab tap should
        // have added.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyPageFragment) {
                View page = fragment.getView();
                // A non-empty friend count is taken as the sign that the header data has been
                // shown, since tests read the header straight after.
                waitFor(() -> text(page, R.id.friend_number).length() > 0);
                return page;
            }
        }
        // Reached only if the tab tap added no MyPageFragment.
        throw new AssertionError("no Me page");
    }

    /** The screen a tap on the Me page's row opens. */
    private Activity fromMe(View page, int row) throws Exception {
        // Uses the shared main, so mePage must have run first; the row's tap is read back as
        // main's next started intent.
        tap(page, row);
        return open(next(main));
    }

    /** Taps a button of the alert dialog on screen (its clicks go through the main looper). */
    private static void press(int which) {
        ((AlertDialog) dialog(android.R.id.button1)).getButton(which).performClick();
        // Runs what the click queued on the main looper, so the dialog's handler has acted before
        // the caller checks anything.
        idle();
    }

    /**
     * Gives the row view at an adapter position; returns null if that row does not fit the
     * laid-out area.
     */
    private static View row(ListView list, int position) {
        // The list is never drawn under Robolectric, so it is measured and laid out here to make
        // it create its child views.
        list.measure(0, 0);
        // The 480 by 2000 area gives room for the first several rows, which is all these tests
        // read.
        list.layout(0, 0, 480, 2000);
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible one; position 1 with 0 first visible gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View popup() {
        // Takes the popup most recently shown by the app, so this must be called right after the
        // tap that opens it.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails the test here if that popup was already dismissed.
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** Whether held answers may go, and whether one has gone. */
    private final boolean[] gate = {false, false};

    /** Holds the backend's answers on that path until release(), as a slow network would; gives the handler it replaced. */
    private Backend.Handler hold(String path) {
        // One-element array so the lambda can call the handler that on(...) returns only after the
        // lambda is created.
        Backend.Handler[] original = new Backend.Handler[1];
        // Every later request on this path goes through the lambda until the caller restores the
        // returned handler.
        original[0] = BACKEND.on(path, r -> {
            // Polls gate[0] with 100 ms waits; wait requires the caller of the handler to hold the
            // store's monitor and lets it go while waiting, so other store work can go on
            // meanwhile.
            try {
                while (!gate[0]) BACKEND.store.wait(100);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so the request fails instead of going on
                // with the gate shut.
                throw new IllegalStateException(e);
            }
            // The held request still gets the real answer from the replaced handler, only later.
            Map<String, Object> answer = original[0].handle(r);
            // Set only after the answer is built, so release never returns before at least one
            // held request has its answer.
            gate[1] = true;
            return answer;
        });
        // The caller keeps this and puts it back with BACKEND.on in a finally block.
        return original[0];
    }

    /** Lets the held answers go, waits for one and gives the app half a second to handle it. */
    private void release() throws Exception {
        // Opens the gate for every held request at once.
        stored(() -> gate[0] = true);
        // Waits until at least one held answer is built; others may still be on their way.
        waitFor(() -> stored(() -> gate[1]));
        // Pumps the main looper every 10 ms for half a second, so whatever the answer queues on it
        // is run before the caller asserts.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void mePageShowsTheProfileRefreshesAndOpensItsCards() throws Exception {
        // Two fresh accounts: the owner of the Me page and a friend to add after the page has
        // loaded.
        String phone = register(PW), friend = register(PW);
        View page = mePage(phone);
        // A fresh account shows its phone as the name, no projects or friends and 2.00G left.
        assertEquals(Arrays.asList(phone, "0 项目", "0 好友", "剩余2.00G"), Arrays.asList(text(page, R.id.tv_name),
                text(page, R.id.project_number), text(page, R.id.friend_number), text(page, R.id.tv_space)));

        // The friend and the project are added after the page loaded, so the counts change only if
        // the refresh reloads them.
        befriend(phone, friend);
        found(phone, "江北大桥");
        // a pull ends in the spinner's animation, which calls the listener once drawn; Robolectric never draws it
        SwipeRefreshLayout refresh = page.findViewById(R.id.swipeRefreshLayout);
        // The listener is a private field of SwipeRefreshLayout, read by reflection so the test
        // can call it directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turned on first, so the wait below ends only once the app's refresh has turned it off
        // again.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        // Both counts went from 0 to 1 after the refresh.
        assertEquals("1 项目 1 好友", text(page, R.id.project_number) + " " + text(page, R.id.friend_number));

        tap(page, R.id.linear_qr_code);
        Dialog card = dialog(R.id.image_qr_code);
        // The card's QR code holds the phone with a "D+" prefix.
        assertEquals("D+" + phone, qrCode(card));
        // The close image dismisses the card dialog.
        tap(card.getWindow().getDecorView(), R.id.image_guanbi);
        assertFalse(card.isShowing());

        assertEquals(Arrays.asList("关于我们", "LandaRexSample", "版本 1.0"), texts(fromMe(page, R.id.ll_about_us)));
        // the call waits for the CALL_PHONE permission, asked for at run time
        tap(page, R.id.linear_hotline);
        // Robolectric records a runtime permission request as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(main).getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
        // Granted in the shadow application before the result is delivered, so any permission
        // check the app makes then passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Hands the request's own code and permissions back with a granted result, the way the
        // system does when a user allows it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = next(main);
        // Once granted, the app dials the hotline directly with ACTION_CALL.
        assertEquals(Intent.ACTION_CALL + " tel:02100000000", call.getAction() + " " + call.getData());
    }

    @Test
    public void leavingTheMainScreenBeforeTheProfileComesIsNoCrash() throws Exception {
        signIn(register(PW), PW);
        // Built through a controller, not mePage, so the test can destroy the activity itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForMain();
        // Holds the profile request so that its answer arrives only after the screen is gone.
        Backend.Handler original = hold("admin/show_user");
        try {
            tap(controller.get(), R.id.linear_tab4);
            // Destroys the main screen while the Me tab's profile request is still held.
            controller.pause().stop().destroy();
            // The held answer now reaches an app whose screen is destroyed; the test passes if
            // this does not throw.
            release();
            // The answer was still handled and the user_info preference saved.
            assertTrue(prefs().contains("user_info"));
        } finally {
            // Opens the gate even if an assertion failed, so no held request keeps waiting.
            stored(() -> gate[0] = true);
            // Puts the real handler back for later tests.
            BACKEND.on("admin/show_user", original);
        }
    }

    @Test
    public void profileEditsAreSavedAsIdsAndCodesAndShownOnTheMePage() throws Exception {
        String phone = register(PW);
        View page = mePage(phone);
        tap(page, R.id.linear_account_information);
        // Kept so the info screen's result can be handed back to main at the end.
        Intent edit = next(main);
        Activity info = open(edit);
        assertEquals(phone, text(info, R.id.tv_name));

        tap(info, R.id.linear_name);
        Intent nameIntent = next(info);
        // The name input screen opens prefilled with the current name, which is the phone for a
        // fresh account.
        Activity input = open(nameIntent);
        assertEquals(phone, text(input, R.id.edit));
        ((TextView) input.findViewById(R.id.edit)).setText("张工");
        tap(input, R.id.tv_right);
        // Robolectric does not pass results between activities, so the input screen's result is
        // handed to the info screen by hand.
        shadowOf(info).receiveResult(nameIntent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        // Pairs of row id and list position; going by the labels checked below, sex 1 is 女,
        // company type 2 is 施工单位, title 1 is 工程师 and working life 2 is 5-10年.
        int[][] picks = {{R.id.linear_sex, 1}, {R.id.linear_company_type, 2}, {R.id.linear_title, 1}, {R.id.linear_working_life, 2}};
        for (int[] pick : picks) {
            tap(info, pick[0]);
            Dialog dialog = dialog(R.id.listView);
            ListView list = dialog.findViewById(R.id.listView);
            // Clicks the item with its position passed as both position and id.
            list.performItemClick(row(list, pick[1]), pick[1], pick[1]);
            // The pick counts only after the dialog's confirm button.
            tap(dialog.getWindow().getDecorView(), R.id.btn_determine);
        }
        tap(info, R.id.linear_head);
        // The positive button of the portrait dialog picks the camera.
        press(Dialog.BUTTON_POSITIVE);
        Intent camera = next(info);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // Answers the camera with a 60 by 60 bitmap in the "data" extra, the thumbnail form of a
        // capture result.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList("张工", "女", "施工单位", "工程师", "5-10年"), Arrays.asList(text(info, R.id.tv_name),
                text(info, R.id.tv_sex), text(info, R.id.tv_company_type), text(info, R.id.tv_title),
                text(info, R.id.tv_working_life)));

        tap(info, R.id.image_left);
        // Leaving the screen asks whether to save, and the positive button saves.
        press(Dialog.BUTTON_POSITIVE);
        waitFor(info::isFinishing);
        Store.User user = BACKEND.store.user(phone);
        // The store's user fields read back the chosen labels.
        assertEquals("张工 女 施工单位 工程师 5-10年", user.name + " " + user.sex + " " + user.company_type + " " + user.position + " " + user.working_time);
        // The portrait is a URL under the backend's address; cutting that prefix off gives the key
        // in the store's files.
        byte[] portrait = BACKEND.store.files.get(user.portrait.substring(BACKEND.url().length()));
        // 0xFF 0xD8 is the JPEG start marker, so the bitmap was uploaded as a JPEG.
        assertEquals((byte) 0xFF, portrait[0]);
        assertEquals((byte) 0xD8, portrait[1]);

        // The info screen's result goes back to main with no data, which makes the Me page load
        // the profile again.
        shadowOf(main).receiveResult(edit, shadowOf(info).getResultCode(), null);
        waitFor(() -> text(page, R.id.tv_name).equals("张工"));
    }

    @Test
    public void aProfileWithNoSexKeepsItWhenSavedUntouched() throws Exception {
        String phone = register(PW);
        // The empty sex is set in the store before the page loads, so the info screen starts with
        // it.
        BACKEND.store.user(phone).sex = "";
        Activity info = fromMe(mePage(phone), R.id.linear_account_information);
        tap(info, R.id.image_left);
        press(Dialog.BUTTON_POSITIVE);
        waitFor(info::isFinishing);
        // Saving an untouched profile keeps sex empty instead of putting a value in.
        assertEquals("", BACKEND.store.user(phone).sex);
    }

    @Test
    public void accountSecurityMasksTheMiddleOfThePhone() throws Exception {
        String phone = register(PW);
        Activity security = fromMe(mePage(phone), R.id.linear_account_security);
        // Keeps the first three and the digits from index 7; for 13812345678 the text would end
        // 138****5678.
        assertEquals("您当前的手机号为" + phone.substring(0, 3) + "****" + phone.substring(7), text(security, R.id.tv_phone));
    }

    @Test
    public void anAgentIsPickedFromFriendsListedAndCancelled() throws Exception {
        String phone = register(PW), friend = register(PW);
        befriend(phone, friend);
        Activity agents = fromMe(mePage(phone), R.id.ll_tjdlglr);
        ListView list = agents.findViewById(R.id.listView);
        // The adapter is set once the agent list answer has been handled; a fresh account has no
        // agents.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        tap(agents, R.id.tv_right);
        Activity friends = open(next(agents));
        ListView picker = friends.findViewById(R.id.listView);
        waitFor(() -> picker.getAdapter() != null);
        // A phone used as the name falls under the "#" group, and that header shows in the first
        // row with the friend.
        assertEquals(Arrays.asList("#", friend), texts(picker));
        // Clicking the item in row 0 picks the friend, so the header and the friend share that
        // row.
        row(picker, 0).findViewById(R.id.linear_item).performClick();
        waitFor(friends::isFinishing);
        // Runs the queued main-looper work so the toast has been shown before it is read.
        idle();
        assertEquals("设置代理成功", ShadowToast.getTextOfLatestToast());

        // Switches to the my-agents tab, which loads the list again with the new agent.
        tap(agents, R.id.tv_agent_my);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(friend, "取消代理"), texts(row(list, 0)));
        String mine = post("admin/agent_query", "user_id", "" + id(phone));
        // Checks on the server side that the agent was saved, not only shown.
        assertTrue(mine, mine.contains("\"user_phone\":\"" + friend + "\""));
        // The row's cancel button ends the agency.
        row(list, 0).findViewById(R.id.tv_agent_manager).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(post("admin/agent_query", "user_id", "" + id(phone)).contains("\"data\":[]"));
    }

    @Test
    public void twoAgentsCancelledBeforeTheFirstAnswerBothLeaveTheList() throws Exception {
        String phone = register(PW), first = register(PW), second = register(PW);
        for (String agent : new String[] {first, second}) {
            befriend(phone, agent);
            // Both agencies are made through the backend, so the list starts with two rows.
            post("admin/create_agent", "user_id", "" + id(phone), "user_ids", "" + id(agent));
        }
        Activity agents = fromMe(mePage(phone), R.id.ll_tjdlglr);
        ListView list = agents.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.tv_agent_manager).performClick();
        // the first cancel is answered, but the app has not handled it yet, when the second row is tapped
        while (post("admin/agent_query", "user_id", "" + id(phone)).contains(first)) Thread.sleep(10);
        // Pauses without calling idle(), giving more time in which the first cancel is answered
        // but the list still shows both rows.
        Thread.sleep(200);
        // Row 1 is still the second agent, since the list has not yet changed.
        row(list, 1).findViewById(R.id.tv_agent_manager).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Both cancels reached the backend.
        assertTrue(post("admin/agent_query", "user_id", "" + id(phone)).contains("\"data\":[]"));
    }

    @Test
    public void aFriendWithAnEmptyNameIsPickedUnderHash() throws Exception {
        String phone = register(PW), friend = register(PW);
        befriend(phone, friend);
        // The empty name is set after the friendship, so the picker's data holds it.
        BACKEND.store.user(friend).name = "";
        Activity agents = fromMe(mePage(phone), R.id.ll_tjdlglr);
        tap(agents, R.id.tv_right);
        Activity friends = open(next(agents));
        ListView picker = friends.findViewById(R.id.listView);
        waitFor(() -> picker.getAdapter() != null);
        // With no name there is only the "#" group header to show.
        assertEquals(Arrays.asList("#"), texts(picker));
    }

    @Test
    public void anAgentStartsAProjectForTheOneHeActsFor() throws Exception {
        String phone = register(PW), boss = register(PW);
        befriend(phone, boss);
        // The boss makes this user his agent, so the my-agent tab lists the boss.
        post("admin/create_agent", "user_id", "" + id(boss), "user_ids", "" + id(phone));
        Activity agents = fromMe(mePage(phone), R.id.ll_tjdlglr);
        ListView list = agents.findViewById(R.id.listView);
        // the screen's first tab has loaded
        waitFor(() -> list.getAdapter() != null);
        // The list belongs to the first tab until this tap switches it.
        tap(agents, R.id.tv_my_agent);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(boss, "取消代理"), texts(row(list, 0)));

        // Back on main's first tab, the floating button opens the choice of what to create.
        tap(main, R.id.linear_tab1);
        tap(main, R.id.floatingButton);
        Dialog choice = dialog(R.id.item2);
        // The second item, then confirm, leads to picking which principal to start the project
        // for.
        tap(choice.getWindow().getDecorView(), R.id.item2);
        tap(choice.getWindow().getDecorView(), R.id.btn_determine);
        Activity select = open(next(main));
        ListView principals = select.findViewById(R.id.listView);
        waitFor(() -> principals.getAdapter() != null);
        tapRow(principals, 0);
        Intent create = next(select);
        // The create screen gets founder "1" with the boss's phone and id as the agent fields.
        assertEquals("1 " + boss + " " + id(boss), create.getStringExtra("project_founder") + " "
                + create.getStringExtra("agent_phone") + " " + create.getStringExtra("agent_id"));
        // The boss shows on the create screen as its creator.
        assertTrue(texts(open(create)).containsAll(Arrays.asList(boss, "创建人")));
    }

    @Test
    public void aLateAnswerForTheFirstTabDoesNotFillTheSecond() throws Exception {
        String phone = register(PW), agent = register(PW), boss = register(PW);
        befriend(phone, agent);
        befriend(phone, boss);
        // This user has an agent and is also the boss's agent, so the two tabs would list
        // different people.
        post("admin/create_agent", "user_id", "" + id(phone), "user_ids", "" + id(agent));
        post("admin/create_agent", "user_id", "" + id(boss), "user_ids", "" + id(phone));
        View page = mePage(phone);
        // Both tabs' queries are held, so the first tab's answer can only come late.
        Backend.Handler original = hold("admin/agent_query");
        try {
            Activity agents = fromMe(page, R.id.ll_tjdlglr);
            ListView list = agents.findViewById(R.id.listView);
            // Switches to the second tab before any answer has come back.
            tap(agents, R.id.tv_my_agent);
            waitFor(() -> list.getAdapter() != null);
            // Lets the held answers go, so the first tab's answer arrives while the second tab
            // shows.
            release();
            // Only the boss shows; the first tab's agent row must not appear on the second tab.
            assertEquals(Arrays.asList(boss, "取消代理"), texts(row(list, 0)));
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            stored(() -> gate[0] = true);
            BACKEND.on("admin/agent_query", original);
        }
    }

    @Test
    public void mySpaceShowsTheRingAndLeadsToInvitingAFriendToAProject() throws Exception {
        String phone = register(PW), friend = register(PW);
        befriend(phone, friend);
        found(phone, "江北大桥");
        // 1 << 29 bytes is 536870912, half a gigabyte of the 2G, so 0.50G is used and 75 is the
        // share still free.
        BACKEND.store.user(phone).used = 1L << 29;
        Activity space = fromMe(mePage(phone), R.id.linear_my_space);
        ListView projects = space.findViewById(R.id.listView);
        // Waits for both the project list and the remaining-days text, which come back as separate
        // answers.
        waitFor(() -> projects.getAdapter() != null && text(space, R.id.tv_time).length() > 0);
        assertEquals(Arrays.asList("75", "0.50G / 2G", "剩余天数：0", "江北大桥"), Arrays.asList(text(space, R.id.tv_space),
                text(space, R.id.tv_space_number), text(space, R.id.tv_time), texts(row(projects, 0)).get(0)));

        tapRow(projects, 0);
        Activity project = open(next(space));
        RecyclerView members = project.findViewById(R.id.rcv_member);
        waitFor(() -> members.getAdapter() != null);
        RecyclerView.Adapter adapter = members.getAdapter();
        // The member list is never laid out, so a holder of view type 0 is made and bound by hand.
        RecyclerView.ViewHolder add = adapter.createViewHolder(members, 0);
        // Binds the last position, the add-member item after the members.
        adapter.bindViewHolder(add, adapter.getItemCount() - 1);
        add.itemView.findViewById(R.id.ll_content).performClick();
        Activity friends = open(next(project));
        ListView picker = friends.findViewById(R.id.listView);
        waitFor(() -> picker.getAdapter() != null);
        // Picking a friend opens a popup that names them and offers roles.
        row(picker, 0).findViewById(R.id.linear_item).performClick();
        View window = popup();
        assertEquals(friend, text(window, R.id.tv_name));
        // The third role is picked, and it is stored as role 3 once the invitation is accepted
        // below.
        tap(window, R.id.radio3);
        tap(window, R.id.tv_invitation);
        waitFor(friends::isFinishing);
        // The friend's project list shows the invitation, with the inviting project's name and
        // owner phone.
        JSONObject invited = new JSONObject(post("admin/project_collection", "user_id", "" + id(friend))).getJSONArray("dataInvitation").getJSONObject(0);
        assertEquals("江北大桥 " + phone, invited.getString("project_name") + " " + invited.getString("project_phone"));
        // Accepts the invitation as the friend, which saves the role chosen in the popup.
        post("admin/project_join", "member_id", "" + invited.getInt("member_id"), "project_member_phone", friend, "join_status", "1");
        assertEquals(3, (int) BACKEND.store.project(invited.getInt("project_id")).roles.get(friend));
    }

    /** Me, My space, 扩容: the storage screen once its price table and space have loaded. */
    private Activity expansion(String phone) throws Exception {
        // Needs a phone registered but not yet signed in, since mePage signs it in.
        Activity space = fromMe(mePage(phone), R.id.linear_my_space);
        tap(space, R.id.tv_right);
        Activity expansion = open(next(space));
        // The price table and the user's space come from separate answers, so both are waited for.
        waitFor(() -> text(expansion, R.id.tv_money_60).length() > 0 && text(expansion, R.id.tv_size).length() > 0);
        return expansion;
    }

    /** Buys 5 G for 3 months with Alipay; gives the payment screen once it shows its answer. */
    private Activity pay5G(Activity expansion) throws Exception {
        // The 5G row's buy button opens the purchase popup, and its buy button moves on to
        // payment.
        tap(expansion, R.id.tv_buy_5);
        tap(popup(), R.id.tv_buy);
        Activity pay = open(next(expansion));
        // The payment screen starts with its title, the item, the term and the price.
        assertEquals(Arrays.asList("在线支付", "购买5G空间", " / 3个月", "￥9.9"), texts(pay).subList(0, 4));
        tap(pay, R.id.btn_pay);
        // The payment's answer is shown in an alert dialog, whose presence ends the wait.
        waitFor(() -> dialog(android.R.id.button1) != null);
        return pay;
    }

    @Test
    public void buyingStorageFailsWhileThePaymentIsUnpaid() throws Exception {
        String phone = register(PW);
        Activity expansion = expansion(phone);
        // A fresh account has 0.00G used of the 2G it starts with.
        assertEquals(phone + " 0.00G / 2G", text(expansion, R.id.tv_name) + " " + text(expansion, R.id.tv_size));
        // Counted first, so the check below sees exactly one new order.
        int orders = BACKEND.store.orders.size();
        Activity pay = pay5G(expansion);
        // Without the PaidPayTask shadow the payment is not reported paid, so the failure dialog
        // shows.
        assertTrue(texts(dialog(android.R.id.button1).getWindow().getDecorView()).contains("支付失败"));
        // The order is still placed with the backend before the payment fails.
        assertEquals(orders + 1, BACKEND.store.orders.size());
        press(Dialog.BUTTON_POSITIVE);
        // Pressing OK closes the payment screen with result code 1.
        assertTrue(pay.isFinishing());
        assertEquals(1, shadowOf(pay).getResultCode());
        // The capacity stays at 2 since nothing was paid.
        assertEquals(2, BACKEND.store.user(phone).capacity);
    }

    /** The payment SDK answering paid, as only a test may make it. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /**
         * Static because Robolectric makes the shadow instances; it holds the order string last
         * passed to payV2, for the test to read.
         */
        static String order;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            order = orderInfo;
            Map<String, String> result = new HashMap<>();
            // "9000" is the status that makes the app show its success dialog, as the test below
            // checks.
            result.put("resultStatus", "9000");
            return result;
        }
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void aPaidPaymentShowsTheSuccessDialog() throws Exception {
        String phone = register(PW);
        Activity pay = pay5G(expansion(phone));
        assertTrue(texts(dialog(android.R.id.button1).getWindow().getDecorView()).contains("支付成功"));
        // The order string names the item, the price and the buying phone.
        assertTrue(PaidPayTask.order, PaidPayTask.order.contains("subject=5G空间3个月&total_amount=9.9&buyer=" + phone));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(pay).getResultCode());
    }

    @Test
    public void priceTableRowsAre5And20And60GAndLongerTermsAreAskedFor() throws Exception {
        Activity expansion = expansion(register(PW));
        View screen = expansion.getWindow().getDecorView();
        // The first three are the 3-month prices for 5, 20 and 60G; the last three are the
        // longer-term prices.
        assertEquals(Arrays.asList("￥9.9", "￥29.9", "￥79.9", "￥15", "￥45", "￥120"), Arrays.asList(text(screen, R.id.tv_money_5),
                text(screen, R.id.tv_money_20), text(screen, R.id.tv_money_60), text(screen, R.id.tv_5), text(screen, R.id.tv_20), text(screen, R.id.tv_60)));
        Spanned struck = (Spanned) ((TextView) screen.findViewById(R.id.tv_60)).getText();
        // Exactly one strikethrough span covers the 60G longer-term price.
        assertEquals(1, struck.getSpans(0, struck.length(), StrikethroughSpan.class).length);

        tap(screen, R.id.tv_buy_60);
        View window = popup();
        // The popup opens with the row's size and the 3-month term already checked.
        assertTrue(((RadioButton) window.findViewById(R.id.radio_size_60)).isChecked());
        assertTrue(((RadioButton) window.findViewById(R.id.radio_time_3)).isChecked());
        assertEquals("￥79.9", text(window, R.id.tv_money));
        tap(window, R.id.radio_size_20);
        // Changing the size alone updates the price at once.
        assertEquals("￥29.9", text(window, R.id.tv_money));
        tap(window, R.id.radio_time_12);
        // After changing the term the price updates only later, so it is waited for.
        waitFor(() -> text(window, R.id.tv_money).equals("￥108"));
        tap(window, R.id.radio_size_5);
        waitFor(() -> text(window, R.id.tv_money).equals("￥35.8"));
        tap(window, R.id.tv_buy);
        Intent pay = next(expansion);
        // The chosen size, term and price go to the payment screen as string extras.
        assertEquals("5 12 35.8", pay.getStringExtra("size") + " " + pay.getStringExtra("time") + " " + pay.getStringExtra("money"));
    }

    @Test
    public void myCollectionListsCollectedExpertsAndOpensOne() throws Exception {
        String phone = register(PW);
        get("api/dolove?userid=" + id(phone) + "&expertsid=2");
        Activity collection = fromMe(mePage(phone), R.id.linear_my_collection);
        ListView list = collection.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // The collected expert's name and title head the first row.
        assertEquals(Arrays.asList("李振华", "一级注册结构工程师"), texts(row(list, 0)).subList(0, 2));
        View first = row(list, 0);
        long now = SystemClock.uptimeMillis();
        // The touch lands in the middle of the first row.
        int x = first.getWidth() / 2, y = first.getTop() + first.getHeight() / 2;
        // A real down and up 50 ms apart, since the list turns touches into its own item click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the list clicks once the row's pressed state has shown (ViewConfiguration.getPressedStateDuration)
        Activity expert = open(started(collection));
        // The expert screen opens for the expert collected above.
        assertEquals(2, expert.getIntent().getIntExtra("experts_id", 0));
        waitFor(() -> texts(expert).contains("李振华"));
    }

    @Test
    public void settingsClearTheCacheShowTheVersionPanelAndLogOut() throws Exception {
        String phone = register(PW);
        View page = mePage(phone);
        // Puts a large file in the app's cache so the settings screen has a size to show.
        File cached = new File(main.getCacheDir(), "images/big.bin");
        cached.getParentFile().mkdirs();
        // 3 << 20 is 3145728 bytes, shown as 3.0MB.
        Files.write(cached.toPath(), new byte[3 << 20]);
        Activity settings = fromMe(page, R.id.tv_right);
        assertEquals("3.0MB", text(settings, R.id.data_size));
        tap(settings, R.id.data_clean);
        press(Dialog.BUTTON_POSITIVE);
        // After clearing, the size reads 0.0Byte and the file is gone.
        assertEquals("0.0Byte", text(settings, R.id.data_size));
        assertFalse(cached.exists());

        tap(settings, R.id.linear_new_version);
        // The version panel shows in place of the screen's title.
        assertTrue(texts(settings).contains("当前已是最新版本"));
        assertFalse(texts(settings).contains("设置"));
        // Runs 1.5 s of main-looper time, after which the panel has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(texts(settings).contains("当前已是最新版本"));

        tap(settings, R.id.btn_exit_login);
        Intent login = started(settings);
        assertEquals("cad.begin.activity.LoginActivity", login.getComponent().getClassName());
        // Exactly these two flags, so the back stack is cleared and login starts a new task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // Logging out leaves only the two first-run flags in the preferences.
        assertEquals("{isFirst=false, isStartPage=false}", new TreeMap<>(prefs().getAll()).toString());
        // Also signs out of the chat client.
        assertEquals(null, EMClient.getInstance().getCurrentUser());
    }

    /** Me, 设置, 意见反馈. */
    private Activity feedback(String phone) throws Exception {
        Activity settings = fromMe(mePage(phone), R.id.tv_right);
        tap(settings, R.id.linear_suggestions);
        return open(next(settings));
    }

    @Test
    public void feedbackIsSentWithAPictureFromTheGallery() throws Exception {
        Activity feedback = feedback(register(PW));
        ((TextView) feedback.findViewById(R.id.suggestion_text)).setText("希望支持暗色模式");
        ((TextView) feedback.findViewById(R.id.suggestion_phone)).setText("13812345678");
        tap(feedback, R.id.suggestion_image);
        // The negative button of the picture dialog picks the gallery instead of the camera.
        press(Dialog.BUTTON_NEGATIVE);
        Intent gallery = next(feedback);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
        // A real PNG file is made so the result URI points at an image the app can decode.
        File picture = new File(feedback.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the gallery result back with the file's URI, as a picker would.
        shadowOf(feedback).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(((ImageView) feedback.findViewById(R.id.suggestion_image)).getDrawable() instanceof BitmapDrawable);

        // Counted first, so the new entry is at this index.
        int sent = BACKEND.store.feedback.size();
        tap(feedback, R.id.btn_submit);
        waitFor(feedback::isFinishing);
        // Sending finishes the screen and opens a screen saying it was sent.
        assertTrue(texts(open(next(feedback))).contains("提交成功"));
        String[] last = BACKEND.store.feedback.get(sent);
        // Entry 0 is the contact phone and entry 1 the text.
        assertEquals("13812345678 希望支持暗色模式", last[0] + " " + last[1]);
        // A PNG starts with 0x89, so a 0xFF first byte shows the picture was re-encoded before
        // upload.
        assertEquals((byte) 0xFF, BACKEND.store.files.get(last[2])[0]);
    }

    @Test
    public void feedbackNeedsATextAndAnElevenDigitPhone() throws Exception {
        Activity feedback = feedback(register(PW));
        int sent = BACKEND.store.feedback.size();
        ((TextView) feedback.findViewById(R.id.suggestion_phone)).setText("13812345678");
        tap(feedback, R.id.btn_submit);
        // An empty text is refused first, even with a valid phone.
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.suggestion_text)).setText("希望支持暗色模式");
        ((TextView) feedback.findViewById(R.id.suggestion_phone)).setText("1381234567");
        tap(feedback, R.id.btn_submit);
        // A ten-digit phone is refused even with the text filled in.
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        // Runs half a second of main-looper time to make sure nothing was sent late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(feedback.isFinishing());
        assertEquals(sent, BACKEND.store.feedback.size());
    }
}
