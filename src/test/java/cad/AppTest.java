package cad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cad.common.activity.MainActivity;
import cad.common.utils.VolleyRequest;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.RequestQueue;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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
        prefs().edit()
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

    /**
     * The chat client and Volley's queue live as long as the JVM: each test leaves the client logged
     * out and its requests cancelled, so that a late answer doesn't reach the next test's start.
     */
    @After
    public void signOut() throws Exception {
        if (VolleyRequest.mRequestQueue != null) VolleyRequest.mRequestQueue.cancelAll((RequestQueue.RequestFilter) request -> true);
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

    /** A GET to the backend stand-in; gives the body. */
    protected static String get(String path) throws IOException {
        try (InputStream in = new URL(BACKEND.url() + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Reads what the backend stand-in holds under its lock (it answers the app's requests on other threads meanwhile). */
    protected static <T> T stored(Callable<T> read) throws Exception {
        synchronized (BACKEND.store) {
            return read.call();
        }
    }

    /** The backend's user id of a registered phone. */
    protected static int id(String phone) {
        return BACKEND.store.users.get(phone).id;
    }

    /** from asks to be to's friend and to accepts, as their clients send it to the backend. */
    protected static void befriend(String from, String to) throws Exception {
        post("admin/add_friends", "user_phone", from, "user_id", "" + id(from), "user_phones", to, "note", "");
        JSONArray asks = new JSONObject(post("admin/friends_request", "user_id", "" + id(to))).getJSONArray("data");
        for (int i = 0; i < asks.length(); i++) {
            if (asks.getJSONObject(i).getString("user_phone").equals(from)) {
                post("admin/deal", "friends_id", "" + asks.getJSONObject(i).getInt("friends_id"), "agreed", "2", "user_phone", from, "user_phones", to);
            }
        }
    }

    /**
     * A project founder creates (住宅 in 上海) as the new-project screen sends it, with members "phone" (组员, role 2)
     * or "phone:role"; gives the backend's answer (project_id, group_id).
     */
    protected static JSONObject found(String founder, String name, String... members) throws Exception {
        JSONArray list = new JSONArray();
        for (String member : members) {
            String[] phoneRole = (member + ":2").split(":");
            list.put(new JSONObject().put("project_member_phone", phoneRole[0]).put("role", phoneRole[1]));
        }
        return new JSONObject(post("admin/user_founder", "project_founder", "0", "project_phone", founder, "project_name", name,
                "project_type_id", "1", "project_address", "2", "project_portrait", "data:image/jpg;base64,/9j/4AAQ",
                "project_member", list.toString()));
    }

    /** A file put in a project's folder as the web client does (admin/create_file); gives its data. */
    protected static JSONObject upload(JSONObject project, String phone, String folder, String name, String content) throws Exception {
        return new JSONObject(post("admin/create_file", "project_id", "" + project.getInt("project_id"), "user_phone", phone,
                "folder_path", folder, "file_name", name, "content", Base64.getEncoder().encodeToString(content.getBytes("UTF-8"))))
                .getJSONObject("data");
    }

    /** The "user" preferences the app keeps the login and its caches in. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** Signs in and opens the main screen; gives it once it has cached what it loads (see waitForMain). */
    protected static MainActivity main(String phone, String password) throws Exception {
        signIn(phone, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForMain();
        return main;
    }

    /** Waits until MainActivity has cached the friends (merged with the service accounts) and the projects. */
    protected static void waitForMain() throws Exception {
        waitFor(() -> prefs().getString("friends", "").contains("10000000001") && !prefs().getString("projects", "").isEmpty());
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view and lets what the tap posts run (dialog buttons answer through the main looper). */
    protected static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Taps the view with that id under root (a page, a row, a dialog's or popup's view). */
    protected static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    /** Taps the view with that id on a screen. */
    protected static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** Taps a list's row at that position. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text of the text view with that id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the text view with that id on a screen. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The Intent an activity starts once an answer has come in (waits for it). */
    protected static Intent started(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    /**
     * The latest dialog still showing that holds a view with that id, or null: a request's progress dialog
     * (VolleyRequest's CustomProgressDialog) can open after the dialog a test reads, so the latest one may be it.
     */
    protected static Dialog dialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    /** The text the QR code a dialog shows (its image_qr_code) holds, as a scanner reads it. */
    protected static String qrCode(Dialog dialog) throws Exception {
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // read as the whole image is one code: a general search misses about 1 code in 100
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Waits until a toast with that text has shown (another answer's toast may come after it). */
    protected static void waitForToast(String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Gives the device's phone book these contacts (name, number, name, number, ...) and the app leave to read it. */
    protected static void phoneBook(String... contacts) {
        PhoneBook.contacts = contacts;
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The phone book: one Phone row per contact, as Android's contacts provider gives them. */
    public static class PhoneBook extends ContentProvider {
        static String[] contacts = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < contacts.length; i += 2) {
                Object[] values = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) {
                    values[j] = contacts[i + (projection[j].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? 1 : 0)];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** All visible texts of a screen, in layout order. */
    public static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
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
