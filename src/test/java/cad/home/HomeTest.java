/*
 * Robolectric tests drive the main screen, the home page, the new-project form and the experts hub
 * against the test backend BACKEND, whose handler for a path is swapped with BACKEND.on, which
 * hands back the handler it replaced. Each test registers fresh users, seeds data with post calls,
 * builds activities, taps views and then polls with waitFor until the asynchronous answers show up
 * in views, shared preferences or the backend's own state. hold and release make chosen paths
 * block until released, so a screen can be left before its data arrives; settle then lets those
 * late answers be handled. The form helpers run in a fixed order: fill before addMembers before
 * create.
 */
package cad.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cad.AppTest;
import cad.begin.activity.StartActivity;
import cad.common.activity.MainActivity;
import cad.common.activity.WebActivity;
import cad.common.model.ExpertModel;
import cad.common.model.FriendsModel;
import cad.common.utils.GsonUtil;
import cad.contacts.activity.ProjectSpaceActivity;
import cad.contacts.fragment.ContactsPageFragment;
import cad.home.activity.ExpertSupportActivity;
import cad.home.activity.NewProjectActivity;
import cad.home.activity.SearchExpertActivity;
import cad.home.fragment.ExpertOtherPageFragment;
import cad.home.fragment.HomePageFragment;
import cad.my.activity.ExpansionActivity;
import cad.my.activity.SelectAgentActivity;
import cad.my.fragment.MyPageFragment;
import cad.news.fragment.NewsPageFragment;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

/** On a phone-sized screen: the new-project form shows its member rows below five other rows. */
@Config(qualifiers = "w360dp-h720dp")
public class HomeTest extends AppTest {

    /**
     * Password that user() registers every test user with and that each sign-in in these tests
     * uses.
     */
    private static final String PW = "123456";

    @Test
    public void mainShowsWelcomeOnceSwitchesTabsAndCachesFriendsAndProjects() throws Exception {
        // Each test registers new users, so phones and projects never collide between tests.
        String me = user();
        found(me, "一号楼");
        MainActivity main = main(me, PW);
        assertEquals(1, welcomes());
        // Both caches fill asynchronously after the main screen opens, so the test polls until the
        // service account and the founded project appear in them.
        waitFor(() -> prefs().getString("friends", "").contains("10000000002") && prefs().getString("projects", "").contains("一号楼"));

        int[] tabs = {R.id.linear_tab1, R.id.linear_tab2, R.id.linear_tab3, R.id.linear_tab4};
        int[] labels = {R.id.tv_tab1, R.id.tv_tab2, R.id.tv_tab3, R.id.tv_tab4};
        int[] icons = {R.id.image_tab1, R.id.image_tab2, R.id.image_tab3, R.id.image_tab4};
        int[] selected = {R.mipmap.shouye_2, R.mipmap.lianxiren_2, R.mipmap.xiaoxi_2, R.mipmap.wode_2};
        Class<?>[] pages = {HomePageFragment.class, ContactsPageFragment.class, NewsPageFragment.class, MyPageFragment.class};
        // Tapping from the last tab to the first selects a different tab on every step and ends on
        // the home tab.
        for (int i : new int[]{3, 2, 1, 0}) {
            tap(main, tabs[i]);
            for (int j = 0; j < 4; j++) {
                // The selected label is opaque blue and every other label opaque grey; for i = 2
                // only the third label is 0xFF449CFF.
                assertEquals(j == i ? 0xFF449CFF : 0xFFAAAAAA, ((TextView) main.findViewById(labels[j])).getCurrentTextColor());
            }
            // Checks that the tapped tab's icon was made from its selected-state mipmap resource.
            assertEquals(selected[i], shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                // Only fragments placed in R.id.content are pages; exactly the page class that
                // belongs to the tapped tab may be visible.
                if (page.getId() == R.id.content) assertEquals(page.getClass() == pages[i], page.isVisible());
            }
        }

        // A second main activity must not show the welcome dialog again, so the count of shown
        // welcome dialogs stays at 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, welcomes());
    }

    @Test
    public void friendsCacheAddsTheServiceAccountsNotYetAmongTheFriends() throws Exception {
        String me = user(), friend = user();
        // The user is already a friend of the first service account, so the cache must not list
        // that account twice.
        befriend(me, friend);
        befriend(me, "10000000001");
        main(me, PW);
        waitFor(() -> prefs().getString("friends", "").contains("10000000002"));
        List<String> phones = new ArrayList<>();
        for (FriendsModel.FriendBean bean : GsonUtil.getInstance().fromJson(prefs().getString("friends", ""), FriendsModel.class).data) {
            phones.add(bean.user_phones);
        }
        // The exact order is checked: real friends as the backend lists them, then only the
        // service account that was missing.
        assertEquals(Arrays.asList(friend, "10000000001", "10000000002"), phones);
    }

    @Test
    public void badgesCountUnreadMessagesCappedAt99AndPendingInvitations() throws Exception {
        String me = user(), other = user();
        // The other user's project is needed later to send a project invitation to this user.
        int project = found(other, "邀请项目").getInt("project_id");
        MainActivity main = main(me, PW);
        BGABadgeLinearLayout unread = main.findViewById(R.id.new_num);
        BGABadgeLinearLayout invitations = main.findViewById(R.id.tv_num);
        // 100 messages are sent; the loop index runs 0 to 99.
        for (int i = 0; i < 100; i++) {
            post("chat/send", "msg_id", other + "-" + i, "from", other, "to", me, "chat_type", "chat", "type", "txt", "body", "消息" + i);
            // After the 99th message (i = 98) the badge must read exactly 99; waiting here
            // observes that state before the 100th message arrives.
            if (i == 98) waitFor(() -> unread.isShowBadge() && "99".equals(unread.getBadgeViewHelper().getBadgeText()));
        }
        // With 100 unread the text is capped at 99+ rather than 100.
        waitFor(() -> "99+".equals(unread.getBadgeViewHelper().getBadgeText()));

        // A friend request and a project invitation both count towards the second badge: 1 after
        // the first, 2 after the second.
        post("chat/invite", "from", other, "to", me, "reason", "加个好友");
        waitFor(() -> invitations.isShowBadge() && "1".equals(invitations.getBadgeViewHelper().getBadgeText()));
        post("admin/invitation", "project_id", "" + project, "project_phone", other, "role", "2", "project_member_phone", me);
        waitFor(() -> "2".equals(invitations.getBadgeViewHelper().getBadgeText()));
    }

    @Test
    public void homeShowsAdvertsAndProjectsAndOpensThem() throws Exception {
        String me = user(), other = user();
        int mine = found(me, "塔楼").getInt("project_id");
        // The third argument makes this user a member of the other user's projects, which must
        // appear only under the participating tab.
        found(other, "桥梁", me);
        found(other, "隧道", me);
        MainActivity main = main(me, PW);
        View home = main.findViewById(R.id.content_layout);
        ViewPager adverts = main.findViewById(R.id.advertisement_viewpager);
        // Adverts and projects load separately, so both must be in before the pager and grid are
        // checked.
        waitFor(() -> adverts.getAdapter() != null && texts(home).contains("塔楼"));
        assertEquals(2, adverts.getAdapter().getCount());
        // The first advert opens a web page with a title extra; the second carries an expert id
        // instead.
        adverts.getChildAt(0).performClick();
        Intent web = next(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("平台公告", web.getStringExtra("title"));
        adverts.getChildAt(1).performClick();
        assertEquals(1, next(main).getIntExtra("experts_id", 0));

        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // Tapping a project's image starts the project space for a result with request code 2,
        // carrying the project's id and name.
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        ShadowActivity.IntentForResult space = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, space.requestCode);
        assertEquals(mine, space.intent.getIntExtra("project_id", 0));
        assertEquals("塔楼", space.intent.getStringExtra("project_name"));
        Activity opened = open(space.intent);
        assertTrue(opened instanceof ProjectSpaceActivity);
        // The opened space titles itself with the project name followed by (1).
        waitFor(() -> texts(opened).contains("塔楼 (1)"));

        tap(main, R.id.tv_participating_project);
        // The participating tab shows only projects this user joined, not the one this user
        // founded.
        waitFor(() -> texts(home).containsAll(Arrays.asList("桥梁", "隧道")) && !texts(home).contains("塔楼"));
        ((EditText) home.findViewById(R.id.edit_sousuo)).setText("隧");
        // Typing a fragment of one name filters the list down to the matching project.
        waitFor(() -> texts(home).contains("隧道") && !texts(home).contains("桥梁"));
    }

    @Test
    public void homeLeftBeforeItsAdvertsComeBuildsNoCarousel() throws Exception {
        // Adverts are held back, the main screen is torn down before they arrive, and the held
        // answer is then let through.
        signIn(user(), PW);
        Backend.Handler[] adverts = hold("api/adv");
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            waitForMain();
            main.pause().stop().destroy();
        } finally {
            // Release runs in finally so a failed step never leaves the backend blocking later
            // tests.
            release(adverts, "api/adv");
        }
        // Lets the late advert answer come in after destroy; the test passes as long as handling
        // it throws nothing.
        settle();
    }

    @Test
    public void storageEntryOpensExpansion() throws Exception {
        MainActivity main = main(user(), PW);
        tap(main, R.id.tv_right);
        Activity expansion = open(next(main));
        assertTrue(expansion instanceof ExpansionActivity);
        // A new user shows no used storage against a 2G quota.
        waitFor(() -> texts(expansion).containsAll(Arrays.asList("0.00G / 2G", "5G空间")));
    }

    @Test
    public void newProjectWithPortraitAndMemberShowsUnderMineAndTheMembersProjects() throws Exception {
        String me = user(), friend = user();
        befriend(me, friend);
        MainActivity main = main(me, PW);
        tap(main, R.id.floatingButton);
        // Confirming the establish dialog without changing its choice starts the form directly for
        // a result with request code 2.
        dialog(R.id.item2).findViewById(R.id.btn_determine).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, create.requestCode);
        Activity form = open(create.intent);
        // Type row 1 and address row 2 give the values asserted on the next line.
        fill(form, "新楼", 1, 2);
        assertEquals(Arrays.asList("商业综合体", "天津"), Arrays.asList(text(form, R.id.tv_project_type), text(form, R.id.tv_project_address)));

        addMembers(form, friend);
        // The count includes the creator's own row, so one invited friend gives 2 of 10.
        assertEquals("（2/10）", text(form, R.id.number_of_members));
        waitFor(() -> texts(form.findViewById(R.id.recyclerView)).containsAll(Arrays.asList(me, "创建人", friend, "移除")));

        // The first project asks for a space name; it is stored under user_commany and shown by
        // the main screen.
        create(form, "我的空间");
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // The form finishes with result code 2, which the main screen is then sent so it reloads
        // its projects.
        assertEquals(2, shadowOf(form).getResultCode());
        assertEquals("我的空间", prefs().getString("user_commany", ""));

        shadowOf(main).receiveResult(create.intent, 2, null);
        View home = main.findViewById(R.id.content_layout);
        waitFor(() -> texts(home).contains("新楼"));
        assertEquals("我的空间", text(main, R.id.tv_center));
        // Checks on the backend that the invited friend now participates in the new project.
        JSONObject taking = new JSONObject(post("admin/user_participate", "user_id", "" + id(friend)));
        assertEquals(Arrays.asList("新楼"), names(taking));
        JSONObject members = new JSONObject(post("admin/project_member_user", "user_id", "" + id(me),
                "project_id", "" + taking.getJSONArray("data").getJSONObject(0).getInt("project_id")));
        // The first entry the backend lists for this user and project must carry role 2.
        assertEquals(2, members.getJSONArray("data").getJSONObject(0).getInt("role"));
        // Creating the project also makes a chat group named after it that the friend belongs to.
        assertTrue(post("chat/groups", "user", friend).contains("\"group_name\":\"新楼\""));
    }

    @Test
    public void newProjectKeepsAMemberWhosePhoneStartsWithZero() throws Exception {
        // Replaces the first digit of a new phone with 0, so the phone starts with zero.
        String me = user(), friend = "0" + newPhone().substring(1);
        post("admin/code/" + friend);
        // Registration needs the code the backend stored under register: plus the phone.
        post("admin/registered", "user_phone", friend, "password", PW, "code", BACKEND.store.codes.get("register:" + friend), "terms", "1");
        befriend(me, friend);
        signIn(me, PW);
        // project_founder 0 builds the plain form; the agent flow below starts it with 1.
        Activity form = Robolectric.buildActivity(NewProjectActivity.class, new Intent().putExtra("project_founder", "0")).setup().get();
        fill(form, "零号楼", 0, 0);
        addMembers(form, friend);
        create(form, "零号空间");
        // The member with the leading zero must still end up in the project.
        assertEquals(Arrays.asList("零号楼"), names(new JSONObject(post("admin/user_participate", "user_id", "" + id(friend)))));
    }

    @Test
    public void agentCreatesAProjectForHisPrincipalWithAGalleryPortrait() throws Exception {
        String me = user(), principal = user();
        befriend(principal, me);
        // Makes this user an agent for the principal, so the establish dialog can create on the
        // principal's behalf.
        post("admin/create_agent", "user_id", "" + id(principal), "user_ids", "" + id(me));
        MainActivity main = main(me, PW);
        tap(main, R.id.floatingButton);
        Dialog establish = dialog(R.id.item2);
        // Choosing the second option before confirming opens the agent picker instead of the form.
        establish.findViewById(R.id.item2).performClick();
        establish.findViewById(R.id.btn_determine).performClick();
        Activity agents = open(next(main));
        assertTrue(agents instanceof SelectAgentActivity);
        ListView list = agents.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        Activity form = open(next(agents));
        assertEquals("1", form.getIntent().getStringExtra("project_founder"));
        // In agent mode the creator row shows the principal, not the signed-in agent.
        waitFor(() -> texts(form.findViewById(R.id.recyclerView)).containsAll(Arrays.asList(principal, "创建人")));
        ((TextView) form.findViewById(R.id.et_name)).setText("代建项目");
        choose(form, R.id.linear_project_type, 0);
        choose(form, R.id.linear_project_address, 0);

        tap(form, R.id.linear_project_head);
        // The negative button of the portrait dialog picks from the gallery (request code 160),
        // where fill uses the positive button and the camera (161).
        tap(((AlertDialog) dialog(android.R.id.button1)).getButton(DialogInterface.BUTTON_NEGATIVE));
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(160, gallery.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 30 PNG is encoded so the form can decode the picked image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The content resolver serves those PNG bytes for the picked URI.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals("", text(form, R.id.tv_project_head));

        create(form, "代建空间");
        // The project is created under the principal, and the principal's login answer carries the
        // new space name.
        assertEquals(Arrays.asList("代建项目"), names(new JSONObject(post("admin/project_member", "user_id", "" + id(principal)))));
        assertEquals("代建空间", new JSONObject(post("admin/user_login", "user_phone", principal, "password", PW)).getString("user_commany"));
    }

    @Test
    public void memberPickedTwiceIsRefusedAndRowsAreRemovedOneAfterAnother() throws Exception {
        String me = user(), first = user(), second = user();
        befriend(me, first);
        befriend(me, second);
        signIn(me, PW);
        NewProjectActivity form = Robolectric.buildActivity(NewProjectActivity.class,
                new Intent().putExtra("project_founder", "0")).setup().get();
        // The first friend is picked twice; toasts index 1 holds the answer to the second pick.
        addMembers(form, first, first, second);
        assertEquals("该好友已在邀请列表", toasts.get(1));
        // The refused duplicate adds no row: creator plus two friends give 3 of 10.
        assertEquals("（3/10）", text(form, R.id.number_of_members));

        RecyclerView rows = form.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 3);
        for (String member : new String[]{first, second}) {
            // Row 0 is the creator, so row 1 is always the next friend; after the first is removed
            // the second moves up into row 1.
            tap(rows.getChildAt(1).findViewById(R.id.tv_remove));
            Dialog confirm = dialog(R.id.item1);
            // The confirm text names the member by phone.
            assertEquals("你确定要移除组员" + member + "吗？", ((TextView) confirm.findViewById(R.id.item1)).getText().toString());
            tap(confirm.findViewById(R.id.btn_determine));
            waitFor(() -> !texts(rows).contains(member));
        }
        assertEquals("（1/10）", text(form, R.id.number_of_members));
        // After both removals only the creator row and its label remain.
        assertEquals(Arrays.asList(me, "创建人"), texts(rows));
    }

    @Test
    public void spaceNameIsAskedForTheFirstProjectOnlyAlsoAfterAutoLogin() throws Exception {
        String me = user();
        signIn(me, PW);
        for (String name : new String[]{"一期", "二期"}) {
            if (name.equals("二期")) {
                // Running the start activity again signs in automatically; the first_project flag
                // must still be set afterwards.
                started(Robolectric.buildActivity(StartActivity.class).setup().get());
                assertEquals(1, prefs().getInt("first_project", 0));
            }
            Activity form = Robolectric.buildActivity(NewProjectActivity.class, new Intent().putExtra("project_founder", "0")).setup().get();
            fill(form, name, 0, 0);
            // Only the first project goes through create, which expects the space-name prompt.
            if (name.equals("一期")) {
                create(form, "首个空间");
                // Drops the intents the first form queued before the second round starts.
                shadowOf(form).clearNextStartedActivities();
            } else {
                // a second tap while the request is on its way creates nothing more
                Backend.Handler[] founder = hold("admin/user_founder");
                try {
                    // touch sends real touch events, so once the button stops taking taps the
                    // second one does nothing.
                    touch(form.findViewById(R.id.btn_create));
                    touch(form.findViewById(R.id.btn_create));
                } finally {
                    release(founder, "admin/user_founder");
                }
                // No prompt appears for the second project: the form finishes straight after the
                // request.
                waitFor(form::isFinishing);
            }
        }
        // The space name of the first project is kept; the second project never asked for one.
        assertEquals("首个空间", prefs().getString("user_commany", ""));
        settle();
        // Exactly two projects: a second create from the double tap would show up as a third name.
        assertEquals(Arrays.asList("一期", "二期"), names(new JSONObject(post("admin/project_member", "user_id", "" + id(me)))));
    }

    @Test
    public void expertsHubPagesSearchAndCollect() throws Exception {
        String me = user();
        MainActivity main = main(me, PW);
        tap(main, R.id.tv_expert_support);
        Activity hub = open(next(main));
        assertTrue(hub instanceof ExpertSupportActivity);
        TabLayout tabs = hub.findViewById(R.id.tab);
        // The hub builds five tabs, the first being the recommendation page.
        waitFor(() -> tabs.getTabCount() == 5);
        assertEquals("推荐", tabs.getTabAt(0).getText().toString());
        View pages = hub.findViewById(R.id.viewPager);
        waitFor(() -> texts(pages).containsAll(Arrays.asList("李振华", "BIM服务", "孙涛")));
        // A service entry opens a page titled with that service's name.
        tap(hub, R.id.tv_service4);
        assertEquals("BIM服务", next(hub).getStringExtra("title"));
        ListView experts = hub.findViewById(R.id.listView);
        // Position 0 of the recommended experts opens the expert with id 1.
        experts.performItemClick(null, 0, 0);
        assertEquals(1, next(hub).getIntExtra("experts_id", 0));

        tabs.getTabAt(1).select();
        ListView industry = null;
        for (Fragment page : ((ExpertSupportActivity) hub).getSupportFragmentManager().getFragments()) {
            // The industry pages differ only by the id argument; id 1 is the one checked here.
            if (page instanceof ExpertOtherPageFragment && page.getArguments().getInt("id") == 1) industry = page.getView().findViewById(R.id.listView);
        }
        // Copied into an effectively final variable so the lambdas below can use it.
        ListView builders = industry;
        waitFor(() -> texts(builders).containsAll(Arrays.asList("王建国", "周明")));
        // Position 2 opens the expert whose page is checked next.
        builders.performItemClick(null, 2, 0);
        Activity expert = open(next(hub));
        waitFor(() -> texts(expert).containsAll(Arrays.asList("周明", "收藏")));
        tap(expert, R.id.linear_collection);
        // Collecting flips the button text, and the backend then lists the expert under this
        // user's collection.
        waitFor(() -> "取消".equals(text(expert, R.id.tv_collection)));
        assertTrue(get("api/collect?userid=" + id(me)).contains("周明"));
        tap(expert, R.id.btn_phone);
        // Without the call permission, the phone button only requests CALL_PHONE.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(shadowOf(expert).getLastRequestedPermission().requestedPermissions));
        shadowOf(expert).clearNextStartedActivities();
        // After the permission is granted the same button starts a call intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(expert, R.id.btn_phone);
        assertEquals(Intent.ACTION_CALL, next(expert).getAction());

        tap(hub, R.id.image_right);
        Activity search = open(next(hub));
        assertTrue(search instanceof SearchExpertActivity);
        ((EditText) search.findViewById(R.id.edit_search)).setText("王");
        // Searching a surname lists the matching expert and leaves the other out.
        waitFor(() -> texts(search.findViewById(R.id.listView)).contains("王建国"));
        assertFalse(texts(search.findViewById(R.id.listView)).contains("周明"));
    }

    @Test
    public void expertsHubLeftBeforeItsListsComeBuildsNothing() throws Exception {
        signIn(user(), PW);
        String[] lists = {"api/adv", "api/sers", "api/indexskill", "api/experts"};
        // All four list paths are held, so the hub is built with none of its lists.
        Backend.Handler[] original = hold(lists);
        try {
            ActivityController<ExpertSupportActivity> hub = Robolectric.buildActivity(ExpertSupportActivity.class).setup();
            TabLayout tabs = hub.get().findViewById(R.id.tab);
            // The tabs still appear while the lists are held.
            waitFor(() -> tabs.getTabCount() == 5);
            tap(hub.get(), R.id.tv_service1);
            // A service tapped before its list has loaded starts nothing.
            assertNull(shadowOf(hub.get()).getNextStartedActivity());
            hub.pause().stop().destroy();
        } finally {
            release(original, lists);
        }
        // Lets the held list answers arrive after destroy without anything throwing.
        settle();
    }

    @Test
    public void expertsHomeWithoutAdvertsShowsItsExperts() throws Exception {
        signIn(user(), PW);
        // Adverts answer with an empty data list; the hub must still show its experts and
        // services.
        Backend.Handler adverts = BACKEND.on("api/adv", r -> Backend.fields("data", new ArrayList<>()));
        try {
            Activity hub = Robolectric.buildActivity(ExpertSupportActivity.class).setup().get();
            waitFor(() -> texts(hub.findViewById(R.id.viewPager)).containsAll(Arrays.asList("李振华", "BIM服务")));
            settle();
        } finally {
            // Puts the previous advert handler back even if the test fails.
            BACKEND.on("api/adv", adverts);
        }
    }

    @Test
    public void industryPageRebuiltLoadsAgainFromItsFirstPage() throws Exception {
        signIn(user(), PW);
        // ten experts on page 1, one on page 2
        Backend.Handler experts = BACKEND.on("api/experts", r -> {
            List<Object> page = new ArrayList<>();
            // Names carry page and index: page 1 gives 专家1-1 to 专家1-10, page 2 gives only 专家2-1.
            for (int i = 1; i <= (r.getInt("page") == 1 ? 10 : 1); i++) page.add(Backend.fields("experts_id", i, "name", "专家" + r.getInt("page") + "-" + i));
            // The expert list sits inside a nested data object.
            return Backend.fields("data", Backend.fields("data", page));
        });
        try {
            ExpertSupportActivity hub = Robolectric.buildActivity(ExpertSupportActivity.class).setup().get();
            TabLayout tabs = hub.findViewById(R.id.tab);
            waitFor(() -> tabs.getTabCount() == 5);
            tabs.getTabAt(1).select();
            waitFor(() -> experts(hub).equals("专家1-1") && rows(hub) == 10);
            ListView list = industry(hub);
            // Scrolling to the end makes the last row visible, which the drag below needs to load
            // more.
            list.setSelection(list.getCount() - 1);
            waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            long now = SystemClock.uptimeMillis();
            // Each pair is an action and a y: down at 500, move and up at 100, an upward drag of
            // 400 px at x 100.
            for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
                list.onTouchEvent(MotionEvent.obtain(now, now, touch[0], 100, touch[1], 0));
            }
            // The drag loads page 2, so 10 rows become 11.
            waitFor(() -> rows(hub) == 11);
            // away from the page and back: the pager destroys its view and builds it again
            ViewPager pages = hub.findViewById(R.id.viewPager);
            // Jumping to page 4 without animation makes the pager destroy the industry page's
            // view, so industry returns null.
            pages.setCurrentItem(4, false);
            waitFor(() -> industry(hub) == null);
            pages.setCurrentItem(1, false);
            // The page is rebuilt and its list gets a new adapter.
            waitFor(() -> industry(hub) != null && industry(hub).getAdapter() != null);
            settle();
            // The rebuilt page starts again from page 1: 10 rows and the first expert 专家1-1, not
            // 11 rows from before.
            assertEquals(10, rows(hub));
            assertEquals("专家1-1", experts(hub));
        } finally {
            BACKEND.on("api/experts", experts);
        }
    }

    /** The list of the industry 1 page, while its view is there. */
    private static ListView industry(ExpertSupportActivity hub) {
        for (Fragment page : hub.getSupportFragmentManager().getFragments()) {
            // Returns null when the page exists but has no view, as after the pager destroyed it.
            if (page instanceof ExpertOtherPageFragment && page.getArguments().getInt("id") == 1 && page.getView() != null) {
                return page.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /** How many experts the industry 1 list holds. */
    private static int rows(ExpertSupportActivity hub) {
        ListView list = industry(hub);
        // Returns -1 when there is no list or adapter yet, so a waitFor on a count never matches
        // early; header and footer rows are not counted, so 12 adapter items with one header and
        // one footer give 10.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The name of the first expert of the industry 1 list. */
    private static String experts(ExpertSupportActivity hub) {
        ListView list = industry(hub);
        // The first expert sits right after the headers; an empty or missing list gives an empty
        // name.
        return rows(hub) <= 0 ? "" : ((ExpertModel) list.getItemAtPosition(list.getHeaderViewsCount())).name;
    }

    /**
     * One flag shared by all held handlers, so one release lets every held answer go.
     */
    private static boolean holding;

    /** Has the backend hold back its answers on these paths until release. */
    private static Backend.Handler[] hold(String... paths) {
        // Set before the handlers are swapped so no request slips through unheld.
        holding = true;
        Backend.Handler[] original = new Backend.Handler[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Copies the index into an effectively final variable for the lambda.
            int path = i;
            // Object.wait needs the caller to own BACKEND.store's monitor, so the wrapper relies
            // on handlers being run while that lock is held; the 100 ms timeout rechecks the flag
            // even without a notify.
            original[i] = BACKEND.on(paths[i], r -> {
                try {
                    while (holding) BACKEND.store.wait(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Once released, the request is answered by the handler that was in place before.
                return original[path].handle(r);
            });
        }
        // The replaced handlers come back in the order of the paths, and release must get the same
        // paths in the same order.
        return original;
    }

    /** Lets the held answers go and puts back the paths' handlers. */
    private static void release(Backend.Handler[] original, String... paths) throws Exception {
        // Clearing the flag and notifyAll run inside stored, because notifyAll also needs
        // BACKEND.store's monitor.
        stored(() -> {
            holding = false;
            BACKEND.store.notifyAll();
            return null;
        });
        // Restores each path's own handler by its index.
        for (int i = 0; i < paths.length; i++) BACKEND.on(paths[i], original[i]);
    }

    /** Runs the main looper for a while, so that the answers on their way come in and are handled. */
    private static void settle() throws Exception {
        // The end is fixed by the wall clock: waitFor keeps polling until 1500 ms after this line.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Registers a new user with PW and returns the phone the tests sign in and befriend with.
     */
    private static String user() throws Exception {
        return register(PW);
    }

    /**
     * Project names of every data entry, in the backend's order; an empty data array gives an
     * empty list.
     */
    private static List<String> names(JSONObject answer) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray data = answer.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) names.add(data.getJSONObject(i).getString("project_name"));
        return names;
    }

    /**
     * Counts every shown dialog whose window text contains the welcome line.
     */
    private static int welcomes() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (texts(dialog.getWindow().getDecorView()).contains("欢迎使用")) count++;
        }
        return count;
    }

    /**
     * Depth-first search of the view and its children, returning the first view of the type or
     * null; a view that is not a ViewGroup ends the loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a view as a finger does: a view that is not clickable takes no tap. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // The events go to the view at (1, 1) in its own coordinates; unlike performClick, a view
        // that does not take touches ignores them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up comes 50 ms after the down, which the view treats as a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Names the project, picks its type and address, and takes its portrait with the camera. */
    private static void fill(Activity form, String name, int type, int address) throws Exception {
        ((TextView) form.findViewById(R.id.et_name)).setText(name);
        choose(form, R.id.linear_project_type, type);
        choose(form, R.id.linear_project_address, address);
        tap(form, R.id.linear_project_head);
        // The positive button of the portrait dialog takes a photo with the camera.
        tap(((AlertDialog) dialog(android.R.id.button1)).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        // The camera request uses code 161, the gallery in the agent test 160.
        assertEquals(161, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera answer carries a 64 by 64 bitmap under the data extra.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // Once a portrait is set the head label's text is empty.
        assertEquals("", text(form, R.id.tv_project_head));
    }

    /** Taps create, answers the space-name prompt and waits for the form to close. */
    private static void create(Activity form, String space) throws Exception {
        tap(form, R.id.btn_create);
        AlertDialog prompt = (AlertDialog) dialog(android.R.id.button1);
        // The prompt's text field has no id used here, so it is found by its type.
        find(prompt.getWindow().getDecorView(), EditText.class).setText(space);
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        // Works only when the prompt appears, that is for a user's first project.
        waitFor(form::isFinishing);
    }

    /** Opens the type or address list once it has loaded, taps the row and confirms. */
    private static void choose(Activity form, int row, int position) throws Exception {
        waitFor(() -> {
            // The list dialog opens only once the list has loaded, so the row is clicked again on
            // each poll until the dialog shows.
            form.findViewById(row).performClick();
            return dialog(R.id.listView) != null;
        });
        Dialog dialog = dialog(R.id.listView);
        ((ListView) dialog.findViewById(R.id.listView)).performItemClick(null, position, 0);
        dialog.findViewById(R.id.btn_determine).performClick();
    }

    /**
     * Latest toast after each invite, in the order the phones were given; index i belongs to the
     * i-th phone.
     */
    private final List<String> toasts = new ArrayList<>();

    /** In the member picker reached from the form, invites each friend (by phone) in turn, then goes back. */
    private void addMembers(Activity form, String... phones) throws Exception {
        // The member picker is started for a result with request code 1.
        tap(form, R.id.linear_add_project_member);
        ShadowActivity.IntentForResult members = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1, members.requestCode);
        Activity picker = open(members.intent);
        ListView list = picker.findViewById(R.id.listView);
        // Waits until the friend rows have loaded.
        waitFor(() -> list.getChildCount() > 0);
        for (String phone : phones) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // texts returns the row's strings, and contains compares whole strings, so a phone
                // matches only its own row and not one it is a prefix of.
                if (texts(list.getChildAt(i)).contains(phone)) list.getChildAt(i).findViewById(R.id.linear_item).performClick();
            }
            // Each row opens a popup; the second radio choice is picked and the invitation sent.
            View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            tap(window.findViewById(R.id.radio2));
            tap(window.findViewById(R.id.tv_invitation));
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        // Going back sets result code 1, which is then handed to the form so it adds the invited
        // members.
        tap(picker, R.id.image_left);
        assertEquals(1, shadowOf(picker).getResultCode());
        shadowOf(form).receiveResult(members.intent, 1, shadowOf(picker).getResultIntent());
        idle();
    }
}
