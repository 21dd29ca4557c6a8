/*
 * Drives the account screens under Robolectric against the test backend that AppTest provides as
 * BACKEND. It covers first start, registering, logging in by password or by SMS code, and
 * forgotten and changed passwords, plus the login screen's adverts and terms. Small helpers type
 * into fields, tap buttons and follow the intents each screen starts, so each test reads as a
 * user's steps. Results are checked in three places: the backend's stored users, the shared
 * preferences the app saves the session into, and the chat client's current user. SMS codes are
 * read from the backend's store of codes, keyed by purpose and phone.
 */
package cad.begin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cad.AppTest;
import cad.begin.activity.ForgetPasswordActivity;
import cad.begin.activity.LoginActivity;
import cad.begin.activity.RegisterActivity;
import cad.begin.activity.StartActivity;
import cad.begin.activity.StartPageActivity;
import cad.common.activity.MainActivity;
import cad.common.activity.WebActivity;
import cad.my.activity.AccountSecurityActivity;

import backend.Backend;

import com.LandaRex.LandaRexSample.R;
import com.hyphenate.chat.EMClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starting the app and the account jobs (register, log in, forgot / change password). */
public class AccountTest extends AppTest {

    /** The login screen, as StartActivity opens it when nothing is saved. */
    private static Activity loginScreen() {
        // Clearing the guide flag first builds the login screen as for a returning user; commit
        // rather than apply writes the value synchronously, before the activity is built.
        prefs().edit().putBoolean("isStartPage", false).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The view of one of the login screen's tabs: 0 password, 1 SMS code. */
    private static View tab(Activity login, int i) {
        // The tab's view comes from the fragment the pager's adapter holds at position i. Both
        // tabs use the same field ids (edit_phone, edit_password, btn_login), so a lookup across
        // the whole window could reach the wrong tab.
        ViewPager pager = (ViewPager) login.findViewById(R.id.viewPager);
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The window's decor view holds the whole screen, so this overload finds a field anywhere on
     * an activity.
     */
    private static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    /** Waits for the SMS code the stand-in writes to its log, as the user reads it there. */
    private static String code(String purpose, String phone) throws Exception {
        // The code exists only once the app's request has reached the backend, so it is polled
        // rather than read at once; the key is the purpose and the phone joined by a colon, e.g.
        // "register:" followed by the phone.
        waitFor(() -> BACKEND.store.codes.get(purpose + ":" + phone) != null);
        return BACKEND.store.codes.get(purpose + ":" + phone);
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        // Only the target class names of the intent are compared, which checks where the app
        // navigates without needing that screen to run.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Logs in on the password tab: phone and password typed, 登录 tapped. */
    private static void logIn(Activity login, String phone, String password) {
        // Tab 0 is the password tab.
        View tab = tab(login, 0);
        type(tab, R.id.edit_phone, phone);
        type(tab, R.id.edit_password, password);
        tap(tab, R.id.btn_login);
    }

    /** On the forgot / change password screen: code sent, typed with the new password, 完成 tapped. */
    private static void setPassword(Activity screen, String phone, String password) throws Exception {
        type(screen, R.id.edit_phone, phone);
        tap(screen, R.id.btn_verification_code);
        type(screen, R.id.edit_verification_code, code("password", phone));
        type(screen, R.id.edit_password, password);
        tap(screen, R.id.tv_complete);
        // The screen finishing is what the tests wait on before they rely on the new password.
        waitFor(screen::isFinishing);
    }

    @Test
    public void firstStartShowsTheGuideOnceThenLaterStartsLogInBySavedPassword() throws Exception {
        // On a fresh install the intent StartActivity starts must lead to the guide.
        Activity guide = open(next(Robolectric.buildActivity(StartActivity.class).setup().get()));
        assertTrue(guide instanceof StartPageActivity);
        ((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(2);
        // The pager is moved to index 2 before btn_start is tapped, as a user swiping through the
        // guide would.
        tap(guide, R.id.btn_start);
        assertOpens(LoginActivity.class, next(guide));

        // A second start, after the guide was left once, goes straight to login, so the guide is
        // shown only once.
        assertOpens(LoginActivity.class, next(Robolectric.buildActivity(StartActivity.class).setup().get()));

        String phone = register("secret1");
        // With a phone and password saved, StartActivity logs in by itself. The checks that follow
        // cover the stored id, first_project and the chat sign-in. The default passed for
        // first_project is 1, so the check fails unless the app really wrote 0.
        prefs().edit().putString("user_phone", phone).putString("user_password", "secret1").commit();
        assertOpens(MainActivity.class, started(Robolectric.buildActivity(StartActivity.class).setup().get()));
        assertEquals(BACKEND.store.users.get(phone).id, prefs().getInt("user_id", 0));
        assertEquals(0, prefs().getInt("first_project", 1));
        assertEquals(phone, EMClient.getInstance().getCurrentUser());

        // a login reply without one of the account's fields leads to the login screen, not nowhere
        Backend.Handler[] login = new Backend.Handler[1];
        // BACKEND.on returns the handler it replaces, kept in a one-element array so the lambda
        // can call it: the real reply is built, then the user_commany field is dropped from it.
        login[0] = BACKEND.on("admin/user_login", r -> {
            Map<String, Object> answer = login[0].handle(r);
            answer.remove("user_commany");
            return answer;
        });
        try {
            assertOpens(LoginActivity.class, started(Robolectric.buildActivity(StartActivity.class).setup().get()));
        } finally {
            // The original handler goes back in finally, so later tests get full replies even if
            // the assertion fails.
            BACKEND.on("admin/user_login", login[0]);
        }
    }

    @Test
    public void registerMakesTheAccountAndOpensMain() throws Exception {
        Activity login = loginScreen();
        // tv_right on the login screen is the link to registration.
        tap(login, R.id.tv_right);
        Activity register = open(next(login));
        String phone = newPhone();
        type(register, R.id.edit_phone, phone);
        tap(register, R.id.btn_verification_code);
        type(register, R.id.edit_verification_code, code("register", phone));
        type(register, R.id.edit_password, "secret1");
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        tap(register, R.id.tv_complete);

        assertOpens(MainActivity.class, started(register));
        // The backend stores the password as typed. The app keeps phone and password in
        // preferences, which is what lets StartActivity log in by itself on a later start.
        assertEquals("secret1", BACKEND.store.users.get(phone).password);
        assertEquals(BACKEND.store.users.get(phone).id, prefs().getInt("user_id", 0));
        assertEquals(phone, prefs().getString("user_phone", ""));
        assertEquals("secret1", prefs().getString("user_password", ""));
        assertEquals(phone, EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void passwordLoginOpensMain() throws Exception {
        String phone = register("secret1");
        Activity login = loginScreen();
        logIn(login, phone, "secret1");
        assertOpens(MainActivity.class, started(login));
        assertEquals(BACKEND.store.users.get(phone).id, prefs().getInt("user_id", 0));
        // The login also saves the user's space as text; a new account is expected to show 2.00G.
        assertEquals("2.00G", prefs().getString("user_space", ""));
        assertEquals(phone, EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void smsCodeLoginOpensMain() throws Exception {
        String phone = register("secret1");
        Activity login = loginScreen();
        // Tab 1 logs in by SMS code, and the code goes into the same edit_password field the
        // password tab uses.
        View tab = tab(login, 1);
        type(tab, R.id.edit_phone, phone);
        tap(tab, R.id.btn_verification_code);
        type(tab, R.id.edit_password, code("login", phone));
        tap(tab, R.id.btn_login);
        assertOpens(MainActivity.class, started(login));
        assertEquals(BACKEND.store.users.get(phone).id, prefs().getInt("user_id", 0));
        assertEquals(phone, EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void forgotPasswordSetsANewOneToLogInWith() throws Exception {
        String phone = register("secret1");
        Activity login = loginScreen();
        // The forgot-password link lives inside the password tab, not on the activity's own
        // layout.
        tap(tab(login, 0), R.id.tv_forget_password);
        Activity forget = open(next(login));
        // ForgetPasswordActivity serves both forgotten and changed passwords; its title tells the
        // two apart (see the change test below).
        assertEquals("忘记密码", ((TextView) forget.findViewById(R.id.tv_center)).getText().toString());
        setPassword(forget, phone, "newpass2");
        assertEquals("newpass2", BACKEND.store.users.get(phone).password);

        // The login screen opened earlier is still there under the finished forgot screen, so
        // logging in on it proves the new password works.
        logIn(login, phone, "newpass2");
        assertOpens(MainActivity.class, started(login));
    }

    @Test
    public void advertsFollowTheirDotsAndTermsOpenWebActivity() throws Exception {
        Activity login = loginScreen();
        ViewGroup dots = (ViewGroup) login.findViewById(R.id.linear_point_group);
        ViewPager adverts = (ViewPager) login.findViewById(R.id.advertisement_viewpager);
        // The adverts come from the backend, so the dots are waited for: one dot per advert, with
        // the enabled dot marking the current advert.
        waitFor(() -> dots.getChildCount() == 2);
        assertEquals(2, adverts.getAdapter().getCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());
        // Idling the main looper for three seconds must move the pager on by itself, to the second
        // advert and its dot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, adverts.getCurrentItem());
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(1).isEnabled());

        // The terms link is also on the password tab; the WebActivity it opens must show the terms
        // title among its texts.
        tap(tab(login, 0), R.id.tv_user_terms);
        Intent terms = next(login);
        assertOpens(WebActivity.class, terms);
        assertTrue(texts(open(terms)).contains("用户条款"));
    }

    @Test
    public void registerRefusesAMissingOrWrongCode() throws Exception {
        // RegisterActivity is built directly, with no code requested yet.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String phone = newPhone();
        type(register, R.id.edit_phone, phone);
        type(register, R.id.edit_password, "secret1");
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        // The agreement box is checked and phone and password are filled, so the missing code is
        // the only possible reason for refusal.
        tap(register, R.id.tv_complete);
        waitForToast("请输入正确的验证码");

        tap(register, R.id.btn_verification_code);
        // Whatever the real code is, the typed one differs: if it was 000000 the test types
        // 111111, otherwise 000000.
        type(register, R.id.edit_verification_code, code("register", phone).equals("000000") ? "111111" : "000000");
        tap(register, R.id.tv_complete);
        waitForToast("验证码错误");
        // A refused registration leaves no user in the backend and starts no activity.
        assertFalse(BACKEND.store.users.containsKey(phone));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMsg() throws Exception {
        String phone = register("secret1");
        Activity login = loginScreen();
        logIn(login, phone, "wrong12");
        waitForToast("密码错误");
        // A wrong password starts nothing and leaves the chat client signed out; the toast carries
        // the backend's message.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void afterAChangeFromAccountSecurityTheOldPasswordIsRefused() throws Exception {
        String phone = register("secret1");
        Activity main = main(phone, "secret1");
        tap(main, R.id.linear_tab4);
        // The profile tab loads the user's data first. The test waits for the name to show so the
        // page is ready before account security is tapped.
        waitFor(() -> main.findViewById(R.id.tv_name) != null && ((TextView) main.findViewById(R.id.tv_name)).length() > 0);
        tap(main, R.id.linear_account_security);
        Activity security = open(next(main));
        assertOpens(AccountSecurityActivity.class, security.getIntent());
        // The phone is shown masked: its first three digits, four stars, then everything from the
        // eighth digit on, so 13800001234 becomes 138****1234.
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);
        assertTrue(texts(security).contains("您当前的手机号为" + masked));
        tap(security, R.id.btn_change_password);
        Activity change = open(next(security));
        assertOpens(ForgetPasswordActivity.class, change.getIntent());
        assertEquals("修改密码", ((TextView) change.findViewById(R.id.tv_center)).getText().toString());
        // In its change-password form the screen hides the advert area.
        assertEquals(View.GONE, change.findViewById(R.id.rl_advertisement).getVisibility());
        setPassword(change, phone, "newpass2");

        // A fresh login screen must refuse the old password, while the backend holds the new one.
        Activity login = loginScreen();
        logIn(login, phone, "secret1");
        waitForToast("密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("newpass2", BACKEND.store.users.get(phone).password);
    }
}
