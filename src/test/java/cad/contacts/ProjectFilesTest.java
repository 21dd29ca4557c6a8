/*
 * Drives the app's project screens end to end under Robolectric against the BACKEND object, whose
 * store the tests read directly. Each test registers accounts with one password and founds a
 * project, then seeds folders and uploads through backend posts. It opens screens by tapping rows
 * and checks both the visible texts and the stored projects, files and chat events. Private
 * helpers find views by their exact text after a forced layout pass, climb to the enclosing list
 * row, and tap rows or list-dialog entries, so each step runs through the click handlers a user
 * would reach.
 */
package cad.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;
import cad.AppTest;
import cad.common.activity.MainActivity;
import cad.contacts.activity.FolderActivity;
import cad.contacts.activity.ProjectSpaceActivity;
import cad.contacts.activity.SharedFolderActivity;
import cad.news.activity.ChatActivity;

/** Project teams, project space, members and roles, folders and drawing files. */
public class ProjectFilesTest extends AppTest {

    /**
     * Every account here is registered with this password, and space() signs in with it, so both
     * must use the same value.
     */
    private static final String PW = "abc123456";

    /** DownloadService is bound as Android binds it: the real service gets onCreate and onBind. */
    @Before
    public void bindRealServices() {
        // Set before every test, so any service these tests bind goes through its real lifecycle;
        // the download tests depend on it.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * Cleared after each test so the property does not carry over into other test classes run in
     * the same JVM.
     */
    @After
    public void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Creates folder name under parent through the admin API, acting as phone. An empty parent
     * makes a top-level folder of the space. A nested parent is a slash-joined path: parent 设计图纸
     * and name 一层 give the stored folder 设计图纸/一层.
     */
    private static void folder(JSONObject p, String phone, String parent, String name) throws Exception {
        post("admin/create_folder", "project_id", id(p), "user_phone", phone, "folder_path", parent, "folder_name", name);
    }

    /**
     * post() takes string parameters, so the integer id is turned into text; getInt throws if the
     * JSON has no project_id.
     */
    private static String id(JSONObject p) throws Exception {
        return "" + p.getInt("project_id");
    }

    /**
     * Reads the project straight from the backend store, not through the app; after the founder
     * dissolves a project this yields null, which the dissolve test asserts.
     */
    private static Store.Project project(JSONObject p) throws Exception {
        return BACKEND.store.projects.get(p.getInt("project_id"));
    }

    /** Signs in and opens the project space from its row on the home page (my or joined projects). */
    private Activity space(String phone, JSONObject p) throws Exception {
        // Signing out first lets one test open the same space as different users in turn, as the
        // role and menu tests do.
        signOut();
        MainActivity main = main(phone, PW);
        // A project the user did not found is reached through the participating tab, so a member
        // switches tabs before looking for the row.
        if (!project(p).founder.equals(phone)) tap(main, R.id.tv_participating_project);
        // The wait also requires the friends preference, so the home page has finished loading
        // before the row is tapped.
        waitFor(() -> find(main, project(p).name) != null && prefs().contains("friends"));
        // The row's image is what opens the space; next(main) then gives the intent that tap
        // started.
        row(main, project(p).name).findViewById(R.id.image).performClick();
        Activity space = open(next(main));
        // The 项目文档 folder row showing means the space's folder list has loaded.
        waitFor(() -> find(space, "项目文档") != null);
        return space;
    }

    /** From the project space into one of its top folders, as a tap on the folder row does. */
    private static Activity folder(Activity space, String name) throws Exception {
        // The row's linear view starts the folder screen; started() takes that intent and open()
        // launches it.
        row(space, name).findViewById(R.id.linear).performClick();
        return open(started(space));
    }

    /** The text view showing text, after a layout pass; null if none. */
    private static View find(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080 by 5000 pass sizes and places every view, so a RecyclerView binds rows
        // whose data just arrived and rows a phone screen would leave off-screen. Without it,
        // freshly posted data has no child views to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
        return find(root, text);
    }

    private static View find(View view, String text) {
        // Only a visible TextView whose text equals the argument exactly counts, so substrings and
        // hidden views never match. The search is depth-first, and the first match in child order
        // wins.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list row (of a RecyclerView or a ListView) that shows the text. */
    private static View row(Activity activity, String text) {
        // Precondition: the text must sit inside a row of a RecyclerView or an AbsListView. The
        // climb goes up parents until the parent is such a list, so the returned view is the row
        // item itself. If no row has the text, the error lists the screen's texts to show what was
        // there instead.
        View row = find(activity, text);
        if (row == null) throw new AssertionError("no row " + text + " in " + texts(activity));
        while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        return row;
    }

    /** A RecyclerView row bound afresh to a new holder, as when it scrolls into view. */
    @SuppressWarnings("unchecked")
    private static View rebound(View row) {
        // The row's parent must be a RecyclerView. A new holder of view type 0 is created and
        // bound at the row's adapter position, as RecyclerView does when a row scrolls into view.
        // This shows how binding treats a row other than the one that was tapped.
        RecyclerView list = (RecyclerView) row.getParent();
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, list.getChildAdapterPosition(row));
        return holder.itemView;
    }

    /** A tap on a ListView row. */
    private static void tapRow(View row) {
        ListView list = (ListView) row.getParent();
        // Dispatches to the ListView's item-click listener at the row's position, with id 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** The entries of the latest list dialog. */
    private static List<String> menu() {
        // Reads the entries through the adapter of the latest dialog holding that list, so they
        // come in menu order with index 0 first.
        ListView list = dialog(R.id.listView).findViewById(R.id.listView);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    /** Picks an entry of the latest list dialog (-1: none) and confirms. */
    private static void choose(int item) {
        Dialog dialog = dialog(R.id.listView);
        ListView list = dialog.findViewById(R.id.listView);
        // Clicking with a null view selects the entry, with its index as both position and id.
        // With -1 nothing is clicked, so confirming acts on whatever entry the dialog had already
        // selected.
        if (item >= 0) list.performItemClick(null, item, item);
        // Confirm is pressed in every case; the tests expect nothing to happen until it is.
        dialog.findViewById(R.id.btn_determine).performClick();
    }

    private static String toast() {
        // Pending main-looper work runs first, so a toast posted from a callback is already
        // counted when the latest one is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static File sample(JSONObject p, JSONObject file) throws Exception {
        return new File(Environment.getExternalStorageDirectory(), "MxSample/" + id(p) + "_" + file.getString("folder_path") + "_" + file.getString("file_name"));
    }

    @Test
    public void myProjectTeamsShowInvitationsCreatedAndJoinedAndLeadToTheSpace() throws Exception {
        String me = register(PW), other = register(PW);
        found(me, "我的楼");
        JSONObject joined = found(other, "他的桥", me + ":2");
        JSONObject inviting = found(other, "邀请塔");
        // A pending invitation is not counted among joined projects, so the participating header
        // first reads 1.
        post("admin/invitation", "project_id", id(inviting), "project_phone", other, "project_member_phone", me, "role", "2");
        MainActivity main = main(me, PW);
        tap(main, R.id.linear_tab2);
        main.findViewById(R.id.linear_my_project_team).performClick();
        Activity teams = open(next(main));
        waitFor(() -> find(teams, "我参与的项目组（ 1 ）") != null);
        assertTrue(texts(teams).containsAll(Arrays.asList("邀请塔", "我创建的项目组（ 1 ）", "我的楼", "1人", "他的桥", "2人")));

        // tv_remove on the invitation row accepts it. The teams screen finishes, the backend adds
        // me as a member, and the projects preference gains the project.
        row(teams, "邀请塔").findViewById(R.id.tv_remove).performClick();
        waitFor(teams::isFinishing);
        assertTrue(project(inviting).members.contains(me));
        assertTrue(prefs().getString("projects", "").contains("邀请塔"));

        main.findViewById(R.id.linear_my_project_team).performClick();
        Activity again = open(next(main));
        waitFor(() -> find(again, "我参与的项目组（ 2 ）") != null);
        // Tapping a joined project starts its group chat with chatType 2. The chat's right image
        // then leads into the project space, titled with its member count.
        tapRow(row(again, "他的桥"));
        Intent chat = started(again);
        assertEquals(joined.getString("group_id"), chat.getStringExtra("userId"));
        assertEquals(2, chat.getIntExtra("chatType", 0));
        Activity chatScreen = open(chat);
        chatScreen.findViewById(R.id.image_right).performClick();
        Activity space = open(next(chatScreen));
        waitFor(() -> find(space, "他的桥 (2)") != null && find(space, "设计图纸") != null);
    }

    @Test
    public void projectSpaceShowsFoldersQrInfoChatAndTheFounderCreatesDeletesAndDissolves() throws Exception {
        String me = register(PW), other = register(PW);
        JSONObject p = found(me, "工地", other + ":2");
        Activity space = space(me, p);
        waitFor(() -> find(space, "工地 (2)") != null);
        assertTrue(texts(space).containsAll(Arrays.asList("设计图纸", "项目文档", other)));

        // The QR dialog encodes D+ followed by the project id; closing it first keeps later
        // dialog() lookups off it.
        space.findViewById(R.id.linear_qr_code).performClick();
        Dialog qr = dialog(R.id.image_qr_code);
        assertTrue(texts(qr.getWindow().getDecorView()).contains("扫一扫上面的二维码，加入该群"));
        assertEquals("D+" + id(p), qrCode(qr));
        qr.findViewById(R.id.image_guanbi).performClick();

        space.findViewById(R.id.linear_project_team_information).performClick();
        Activity info = open(next(space));
        assertTrue(texts(info).containsAll(Arrays.asList("工地", me, "2人")));

        // The chat record entry starts ChatActivity on the project's group id.
        space.findViewById(R.id.ll_chat_record).performClick();
        Intent chat = next(space);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(p.getString("group_id"), chat.getStringExtra("userId"));

        // Folder creation goes through the edit dialog, and the row appears once the server's
        // reply is handled.
        space.findViewById(R.id.linear_create_folder).performClick();
        Dialog edit = dialog(R.id.dialog_edit);
        ((TextView) edit.findViewById(R.id.dialog_edit)).setText("施工");
        edit.findViewById(R.id.dialog_btn_determine).performClick();
        waitFor(() -> find(space, "施工") != null);
        assertTrue(project(p).folders.contains("施工"));

        // For a folder the founder created, the menu has copy and delete, and entry 1 deletes it
        // on the server.
        row(space, "施工").findViewById(R.id.image_delete).performClick();
        assertEquals(Arrays.asList("复制到", "删除"), menu());
        choose(1);
        waitFor(() -> !project(p).folders.contains("施工"));

        // The founder's label is 解散该组, and pressing it dissolves the whole project, so project()
        // then returns null.
        assertEquals("解散该组", ((TextView) space.findViewById(R.id.tv_sign_out)).getText().toString());
        space.findViewById(R.id.tv_sign_out).performClick();
        waitFor(space::isFinishing);
        assertNull(project(p));
    }

    @Test
    public void aMemberQuitsTheProject() throws Exception {
        String founder = register(PW), member = register(PW);
        JSONObject p = found(founder, "退群", member + ":2");
        Activity space = space(member, p);
        // A member sees 退出该组. Leaving finishes the space with result code 2 and leaves the founder
        // as the one remaining member.
        assertEquals("退出该组", ((TextView) space.findViewById(R.id.tv_sign_out)).getText().toString());
        space.findViewById(R.id.tv_sign_out).performClick();
        waitFor(space::isFinishing);
        assertEquals(2, shadowOf(space).getResultCode());
        assertFalse(project(p).members.contains(member));
        assertEquals(Arrays.asList(founder), project(p).members);
    }

    @Test
    public void theSpaceActsWithoutItsProjectAndMemberData() throws Exception {
        String founder = register(PW), member = register(PW);
        JSONObject p = found(founder, "未到", member + ":2");
        // Both load calls are refused, so the space has only its intent extras to work with. The
        // saved handlers are restored in finally so later tests get the normal backend back.
        Backend.Handler first = BACKEND.on("admin/project_first", r -> { throw new Backend.Refused("服务器忙"); });
        Backend.Handler members = BACKEND.on("admin/project_member_user", r -> { throw new Backend.Refused("服务器忙"); });
        try {
            signIn(member, PW);
            // The space is opened straight from an intent carrying the id, group id and name,
            // instead of through the home page.
            Activity space = open(new Intent(RuntimeEnvironment.getApplication(), ProjectSpaceActivity.class)
                    .putExtra("project_id", p.getInt("project_id")).putExtra("group_id", p.getString("group_id")).putExtra("project_name", "未到"));
            // Two toasts, one per refused call, show that both failures were reported before the
            // buttons are tried.
            waitFor(() -> ShadowToast.shownToastCount() >= 2);
            tap(space, R.id.linear_qr_code);
            // The QR code still works from the intent's id, while info, chat and folder creation
            // do nothing: no activity starts and no edit dialog opens.
            assertEquals("D+" + id(p), qrCode(dialog(R.id.image_qr_code)));
            tap(space, R.id.linear_project_team_information);
            tap(space, R.id.ll_chat_record);
            assertNull(shadowOf(space).peekNextStartedActivity());
            tap(space, R.id.linear_create_folder);
            assertNull(dialog(R.id.dialog_edit));
            // a member's 退出该组 exits, as the label says
            tap(space, R.id.tv_sign_out);
            waitFor(space::isFinishing);
            assertFalse(project(p).members.contains(member));
        } finally {
            BACKEND.on("admin/project_first", first);
            BACKEND.on("admin/project_member_user", members);
        }
    }

    @Test
    public void membersAndRolesAreSetRemovedAndJoinRequestsAccepted() throws Exception {
        String me = register(PW), a = register(PW), b = register(PW), asker = register(PW);
        JSONObject p = found(me, "权限", a + ":2", b + ":1");
        // asker sends a join request, which the members screen shows as a 我是<phone> row beside the
        // existing members.
        post("admin/add_project", "user_id", "" + id(asker), "project_id", id(p));
        Activity space = space(me, p);
        space.findViewById(R.id.ll_member).performClick();
        Activity members = open(next(space));
        waitFor(() -> find(members, a + "（组员）") != null && find(members, "我是" + asker) != null);
        assertTrue(texts(members).containsAll(Arrays.asList("权限管理", me, b + "（管理员）")));

        // tv_add accepts the request; the row then turns into an ordinary member row.
        row(members, "我是" + asker).findViewById(R.id.tv_add).performClick();
        waitFor(() -> project(p).members.contains(asker));
        waitFor(() -> find(members, asker + "（组员）") != null);

        // The founder's popup shows radio1. Choosing radio3 and confirming sets role 3, which the
        // list shows as 非组成员.
        row(members, a + "（组员）").findViewById(R.id.image_delete).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.radio1).getVisibility());
        popup.findViewById(R.id.radio3).performClick();
        popup.findViewById(R.id.tv_invitation).performClick();
        waitFor(() -> project(p).roles.get(a) == 3);
        waitFor(() -> find(members, a + "（非组成员）") != null);

        // tv_remove removes the administrator outright; the popup closes and the row leaves the
        // list.
        row(members, b + "（管理员）").findViewById(R.id.image_delete).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        window.getContentView().findViewById(R.id.tv_remove).performClick();
        waitFor(() -> !project(p).members.contains(b));
        waitFor(() -> !window.isShowing() && find(members, b + "（管理员）") == null);
    }

    @Test
    public void onlyAHigherRoleBelowTwoMayEditAMember() throws Exception {
        String founder = register(PW), admin = register(PW), admin2 = register(PW), member = register(PW), guest = register(PW);
        JSONObject p = found(founder, "角色", admin + ":1", admin2 + ":1", member + ":2", guest + ":3");
        Activity space = space(admin, p);
        space.findViewById(R.id.ll_member).performClick();
        Activity members = open(next(space));
        waitFor(() -> find(members, member + "（组员）") != null);
        // An administrator (role 1) editing another administrator gets the 权限不足 toast.
        row(members, admin2 + "（管理员）").findViewById(R.id.image_delete).performClick();
        assertEquals("权限不足", toast());
        // The same administrator may edit a role 2 member, but their popup hides radio1, which the
        // founder's popup shows.
        row(members, member + "（组员）").findViewById(R.id.image_delete).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.radio1).getVisibility());

        // Reset so toast() below cannot return the administrator's earlier toast if the member's
        // tap shows none.
        ShadowToast.reset();
        Activity asMember = space(member, p);
        asMember.findViewById(R.id.ll_member).performClick();
        Activity memberView = open(next(asMember));
        waitFor(() -> find(memberView, guest + "（非组成员）") != null);
        // A role 2 member is refused even for a role 3 guest, and the guest's role stays 3.
        row(memberView, guest + "（非组成员）").findViewById(R.id.image_delete).performClick();
        assertEquals("权限不足", toast());
        assertEquals(3, (int) project(p).roles.get(guest));
    }

    @Test
    public void folderMenusAreTheFoundersAndAChoiceDoesNotCarryToAnotherFolder() throws Exception {
        String founder = register(PW), member = register(PW);
        JSONObject p = found(founder, "菜单", member + ":1");
        folder(p, founder, "", "临时");
        folder(p, founder, "设计图纸", "一层");
        folder(p, founder, "设计图纸", "二层");
        Activity asMember = space(member, p);
        // A member, here with role 1, gets 权限不足 from a folder's menu button, since folder menus
        // belong to the founder.
        row(asMember, "临时").findViewById(R.id.image_delete).performClick();
        assertEquals("权限不足", toast());

        Activity space = space(founder, p);
        // Entry 1 of the founder's top-folder menu is delete.
        row(space, "临时").findViewById(R.id.image_delete).performClick();
        choose(1);
        waitFor(() -> find(space, "临时") == null);
        assertFalse(project(p).folders.contains("临时"));
        // The default 设计图纸 folder offers only 复制到. Confirming its preselected entry gives the
        // 暂不支持文件夹移动 toast, and the folder stays.
        row(space, "设计图纸").findViewById(R.id.image_delete).performClick();
        assertEquals(Arrays.asList("复制到"), menu());
        choose(-1);
        assertEquals("暂不支持文件夹移动", toast());
        assertTrue(project(p).folders.contains("设计图纸"));

        // Inside 设计图纸 a subfolder menu has both entries again. Deleting 一层 removes the stored path
        // 设计图纸/一层.
        Activity drawings = folder(space, "设计图纸");
        row(drawings, "一层").findViewById(R.id.image_delete).performClick();
        choose(1);
        waitFor(() -> find(drawings, "一层") == null);
        assertFalse(project(p).folders.contains("设计图纸/一层"));
        row(drawings, "二层").findViewById(R.id.image_delete).performClick();
        // After delete was chosen in 一层's menu, 二层's new menu confirmed without a pick uses entry
        // 0. It opens MoveFolderActivity, and 二层 stays.
        choose(-1);
        assertEquals("cad.contacts.activity.MoveFolderActivity", next(drawings).getComponent().getClassName());
        assertTrue(project(p).folders.contains("设计图纸/二层"));
    }

    @Test
    public void aFolderShowsSubfoldersAndFilesAndTheFounderCopiesASubfolderFromADeeperLevel() throws Exception {
        String me = register(PW);
        JSONObject p = found(me, "楼层");
        folder(p, me, "设计图纸", "一层");
        folder(p, me, "设计图纸/一层", "厨房");
        // The sizes shown follow the content lengths: drawing has 7 characters, shown as 7B, and
        // text has 4, shown as 4B.
        upload(p, me, "设计图纸", "plan.dwg", "drawing");
        upload(p, me, "设计图纸", "notes.txt", "text");
        Activity drawings = folder(space(me, p), "设计图纸");
        assertEquals("设计图纸", ((TextView) drawings.findViewById(R.id.tv_center)).getText().toString());
        assertTrue(texts(drawings).containsAll(Arrays.asList("一层", "plan.dwg", "notes.txt", "7B", "4B")));

        row(drawings, "一层").findViewById(R.id.linear).performClick();
        Activity first = open(started(drawings));
        assertEquals("设计图纸/一层", ((TextView) first.findViewById(R.id.tv_center)).getText().toString());
        // its empty file lists take no room
        assertEquals(0, first.findViewById(R.id.recyclerView_two).getLayoutParams().height);
        // The subfolder has no files, so both file lists have height 0.
        assertEquals(0, first.findViewById(R.id.recyclerView_three).getLayoutParams().height);
        // Copying 厨房 from the second level: entry 0 opens the move screen, and tv_copy on 项目文档
        // creates 项目文档/厨房.
        row(first, "厨房").findViewById(R.id.image_delete).performClick();
        assertEquals(Arrays.asList("复制到", "删除"), menu());
        choose(0);
        Activity move = open(next(first));
        waitFor(() -> find(move, "项目文档") != null);
        row(move, "项目文档").findViewById(R.id.tv_copy).performClick();
        waitFor(() -> project(p).folders.contains("项目文档/厨房"));
    }

    @Test
    public void aFileIsCopiedItsVersionsShownAndItIsDeleted() throws Exception {
        String me = register(PW);
        JSONObject p = found(me, "版本");
        upload(p, me, "设计图纸", "plan.dwg", "first");
        // plan.dwg is uploaded twice, and the history screen lists V1_plan.dwg but not
        // V2_plan.dwg.
        upload(p, me, "设计图纸", "plan.dwg", "second");
        upload(p, me, "设计图纸", "site.dwg", "site");
        Activity drawings = folder(space(me, p), "设计图纸");

        row(drawings, "plan.dwg").findViewById(R.id.image).performClick();
        // The file menu's order fixes the indexes used below: 0 copy, 1 send, 2 delete, 3 clear
        // cache, 4 history.
        assertEquals(Arrays.asList("复制到", "发送给", "删除", "清理缓存", "历史版本"), menu());
        choose(0);
        Activity move = open(next(drawings));
        waitFor(() -> find(move, "项目文档") != null);
        row(move, "项目文档").findViewById(R.id.tv_copy).performClick();
        waitFor(() -> stored(() -> project(p).files.stream().anyMatch(f -> f.folder_path.equals("项目文档") && f.name.equals("plan.dwg"))));

        row(drawings, "plan.dwg").findViewById(R.id.image).performClick();
        choose(4);
        Activity history = open(next(drawings));
        waitFor(() -> find(history, "V1_plan.dwg") != null);
        assertFalse(texts(history).contains("V2_plan.dwg"));

        row(drawings, "plan.dwg").findViewById(R.id.image).performClick();
        choose(2);
        // the progress sent back, another row's menu opens before the answer: the answer drops plan.dwg
        ShadowDialog.getLatestDialog().onBackPressed();
        row(drawings, "site.dwg").findViewById(R.id.image).performClick();
        // The reply still removes plan.dwg from both the store and the list and shows 删除成功, even
        // with site.dwg's menu open.
        waitFor(() -> stored(() -> project(p).files.stream().noneMatch(f -> f.name.equals("plan.dwg") && f.folder_path.equals("设计图纸"))));
        waitFor(() -> find(drawings, "plan.dwg") == null);
        assertEquals("删除成功", toast());
        // and that menu, its row moved up, acts on its own file
        choose(2);
        // Entry 2 is delete. The wait only passes once no file is left in 设计图纸, so site.dwg itself
        // must be deleted, not whatever now sits at plan.dwg's old position.
        waitFor(() -> stored(() -> project(p).files.stream().noneMatch(f -> f.folder_path.equals("设计图纸"))));
    }

    @Test
    public void aFileIsSentToTheProjectGroupAndToAFriend() throws Exception {
        String me = register(PW), member = register(PW), friend = register(PW);
        // The friendship makes the friend appear as a row on the send screen.
        befriend(me, friend);
        JSONObject p = found(me, "发送", member + ":2");
        JSONObject file = upload(p, me, "设计图纸", "plan.dwg", "drawing");
        Activity drawings = folder(space(me, p), "设计图纸");
        row(drawings, "plan.dwg").findViewById(R.id.image).performClick();
        choose(1);
        Activity send = open(next(drawings));
        waitFor(() -> find(send, "发送") != null && find(send, friend) != null);

        // Sending to the project group opens the group chat. The other member gets a groupchat
        // event whose body is the file's link.
        send.findViewById(R.id.linear_project).performClick();
        Intent group = next(send);
        assertEquals(p.getString("group_id"), group.getStringExtra("userId"));
        waitFor(() -> BACKEND.store.chatEvents.containsKey(member));
        assertEquals(file.getString("file_link"), BACKEND.store.chatEvents.get(member).get(0).get("body"));
        assertEquals("groupchat", BACKEND.store.chatEvents.get(member).get(0).get("chat_type"));

        // Tapping the friend's row opens a chat with them, and a message event reaches the friend.
        tapRow(row(send, friend));
        assertEquals(friend, next(send).getStringExtra("userId"));
        waitFor(() -> stored(() -> BACKEND.store.chatEvents.getOrDefault(friend, Collections.emptyList()).stream().anyMatch(e -> "message".equals(e.get("kind")))));
    }

    @Test
    public void aDrawingIsDownloadedIntoMxSampleThenOpensInTheViewer() throws Exception {
        String me = register(PW);
        JSONObject p = found(me, "图纸");
        // 40000 copies of the 8-character word plus the 4-character prefix make 320004 ASCII
        // bytes, large enough for the download to post several progress messages.
        String content = "DWG " + new String(new char[40000]).replace("\0", "drawing ");
        JSONObject file = upload(p, me, "设计图纸", "plan.dwg", content);
        upload(p, me, "设计图纸", "site.dwg", "site");
        Activity drawings = folder(space(me, p), "设计图纸");
        // The file must be absent before the tap, so any file found afterwards was written by the
        // download.
        File local = sample(p, file);
        assertFalse(local.exists());

        row(drawings, "plan.dwg").findViewById(R.id.linear_item).performClick();
        // the progress the service posts is handled one message at a time: the row shows its bar meanwhile
        boolean progress = false;
        // Runs one main-looper task at a time, sleeping 5 ms when idle, for at most 10 s. The loop
        // stops once a service connection has been unbound, which ends the download.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5); else shadowOf(Looper.getMainLooper()).runOneTask();
            // progress records that plan.dwg's row showed its bar at least once while messages
            // were handled.
            if (row(drawings, "plan.dwg").findViewById(R.id.number_bar).getVisibility() == View.VISIBLE) {
                progress = true;
                // another row bound meanwhile (scrolled into view) shows its size, not the bar
                assertEquals(View.GONE, rebound(row(drawings, "site.dwg")).findViewById(R.id.number_bar).getVisibility());
            }
        }
        assertTrue(progress);
        // The written bytes must equal the uploaded content.
        assertEquals(content, new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        waitFor(() -> row(drawings, "plan.dwg").findViewById(R.id.number_bar).getVisibility() == View.GONE);
        // A finished download does not open the file by itself; the second tap below does.
        assertNull(shadowOf(drawings).peekNextStartedActivity());

        row(drawings, "plan.dwg").findViewById(R.id.linear_item).performClick();
        // With the file present, the tap starts AppActivity with the local path as the file extra,
        // and the viewer stays open.
        Intent viewer = next(drawings);
        assertEquals(AppActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(local.getPath(), viewer.getStringExtra("file"));
        Activity opened = open(viewer);
        assertFalse(opened.isFinishing());
    }

    @Test
    public void aSharedDrawingPreviewedOpensOnceDownloadedAndANewMenuStartsOnItsFirstEntry() throws Exception {
        String me = register(PW);
        JSONObject p = found(me, "共享");
        upload(p, me, "设计图纸", "plan.dwg", "drawing");
        signIn(me, PW);
        // The shared folder screen lists files with a V1_ prefix on their names.
        Activity shared = open(new Intent(RuntimeEnvironment.getApplication(), SharedFolderActivity.class).putExtra("project_id", id(p)));
        waitFor(() -> find(shared, "V1_plan.dwg") != null);
        row(shared, "V1_plan.dwg").findViewById(R.id.image).performClick();
        // Entry 1 previews the file; nothing starts until the file is downloaded.
        choose(1);
        assertNull(shadowOf(shared).peekNextStartedActivity());
        // the download manager writes the file, then tells of it (its ids count from 0)
        File local = new File(Environment.getExternalStorageDirectory(), "MxSample/" + id(p) + "_0_V1_plan.dwg");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "drawing".getBytes());
        // Request count minus one is the id of the request the preview just queued, so the
        // broadcast matches the download the app waits for.
        long download = shadowOf((DownloadManager) shared.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1;
        shared.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        idle();
        // On that broadcast the app starts AppActivity on the file written above.
        Intent viewer = next(shared);
        assertEquals(AppActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(local.getPath(), viewer.getStringExtra("file"));
        // the next menu shows 转存 chosen, and confirmed at once previews nothing
        row(shared, "V1_plan.dwg").findViewById(R.id.image).performClick();
        choose(-1);
        assertNull(shadowOf(shared).peekNextStartedActivity());
    }

    @Test
    public void anotherFileIsDownloadedThenOpensWithAnotherApp() throws Exception {
        String me = register(PW);
        JSONObject p = found(me, "文档");
        JSONObject file = upload(p, me, "设计图纸", "notes.txt", "some notes");
        Activity drawings = folder(space(me, p), "设计图纸");
        row(drawings, "notes.txt").findViewById(R.id.linear_item).performClick();
        // Waits for the file and for one unbound connection, which shows the download service ran
        // to the end once.
        waitFor(() -> sample(p, file).exists() && shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() == 1);
        row(drawings, "notes.txt").findViewById(R.id.linear_item).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A file that is not a drawing opens through ACTION_VIEW with type text/plain and a
        // content URI rather than a file path.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void aServerNameThatLeavesMxSampleIsNeitherDownloadedNorOpenedNorCleared() throws Exception {
        String me = register(PW);
        JSONObject p = found(me, "越界");
        // folders "设计图纸/..", "设计图纸/../..", ...: the local name 1_设计图纸/../../../x_V1_evil.dwg climbs out
        String path = "设计图纸";
        // Each pass creates the next folder inside the path built so far, so the server holds
        // nested folders named .. and x.
        for (String name : new String[] {"..", "..", "..", "x"}) {
            folder(p, me, path, name);
            path += "/" + name;
        }
        upload(p, me, path, "evil.dwg", "bad");
        signIn(me, PW);
        // The folder's listing is fetched directly and passed to FolderActivity together with the
        // path, phone, project id and role 0.
        String data = post("admin/file_query", "project_id", id(p), "user_phone", me, "folder_path", path);
        Activity evil = open(new Intent(RuntimeEnvironment.getApplication(), FolderActivity.class).putExtra("data", data)
                .putExtra("path", path).putExtra("user_phone", me).putExtra("project_id", p.getInt("project_id")).putExtra("role", 0));
        tap(row(evil, "evil.dwg"), R.id.linear_item);
        // The tap binds no download service and starts no activity.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(evil).peekNextStartedActivity());
        // Starting from MxSample/<id>_设计图纸, three .. steps lead one level above external storage,
        // which is where this file would land.
        File outside = new File(Environment.getExternalStorageDirectory(), "../x_V1_evil.dwg");
        assertFalse(outside.exists());
        outside.getParentFile().mkdirs();
        // A file is placed there so that clearing the cache (entry 3) would reach it; the test
        // expects 清理失败 and the file kept.
        Files.write(outside.toPath(), "keep".getBytes());
        try {
            row(evil, "evil.dwg").findViewById(R.id.image).performClick();
            choose(3);
            assertEquals("清理失败", toast());
            assertTrue(outside.exists());
            row(evil, "evil.dwg").findViewById(R.id.linear_item).performClick();
            assertNull(shadowOf(evil).peekNextStartedActivity());
        } finally {
            // Deleted in finally, so the file does not outlive the test even when an assertion
            // fails.
            outside.delete();
        }
    }
}
