package cad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

/**
 * Base of the app's tests: the backend stand-in runs in this JVM for all of them, and UrlUtil
 * points at it (the backend.url setting, read once when UrlUtil loads).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final Backend BACKEND = start();
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000));

    private static Backend start() {
        try {
            Backend backend = new Backend().start(0);
            System.setProperty("backend.url", backend.url());
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone number no test has used yet. */
    protected static String newPhone() {
        return String.format("139%08d", PHONES.incrementAndGet());
    }

    /** Idles the paused main looper until the condition holds (Volley and chat answer on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** A form POST to the backend stand-in, as another client would send it; gives the body. */
    protected static String post(String path, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Registers a user through the backend as the register screen would; gives its phone. */
    protected static String register(String password) throws IOException {
        String phone = newPhone();
        post("admin/code/" + phone);
        post("admin/registered", "user_phone", phone, "password", password, "code", BACKEND.store.codes.get("register:" + phone), "terms", "1");
        return phone;
    }

    /**
     * Logs a registered user in as the login screen leaves the app: the "user" prefs it writes,
     * and the chat client logged in. Jobs past the login screens start from here.
     */
    protected static void signIn(String phone, String password) throws Exception {
        JSONObject user = new JSONObject(post("admin/user_login", "user_phone", phone, "password", password, "login_status", "1"));
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putBoolean("isStartPage", false)
                .putInt("user_id", user.getInt("user_id"))
                .putString("user_phone", phone)
                .putString("user_password", password)
                .putString("user_name", user.getString("user_name"))
                .putString("user_portrait", user.getString("user_portrait"))
                .putString("user_space", user.getString("user_space"))
                .putInt("first_project", user.getInt("first_project"))
                .putString("user_commany", user.getString("user_commany"))
                .commit();
        final boolean[] done = {false};
        EMClient.getInstance().login(phone, "", new EMCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** The chat client lives as long as the JVM: each test leaves it logged out. */
    @After
    public void signOut() throws Exception {
        if (EMClient.getInstance().getCurrentUser() == null) return;
        final boolean[] done = {false};
        EMClient.getInstance().logout(false, new EMCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String error) {
                done[0] = true;
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** The next activity the given one started, as an Intent, or fails. */
    protected static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started by " + activity.getClass().getSimpleName());
        return intent;
    }

    /** Opens the activity an intent names, as Android would after startActivity. */
    protected static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** All visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
