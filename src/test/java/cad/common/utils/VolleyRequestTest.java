/*
 * Tests how VolleyRequest hands back a reply. A body with status 2000 reaches onSuccess unchanged.
 * Any other status calls onError with null and toasts the body's message. A body that is not JSON
 * also calls onError with null.
 */
package cad.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cad.AppTest;

public class VolleyRequestTest extends AppTest {

    private final List<Object> answers = new ArrayList<>();

    private VolleyRequest.onRequestListener listener() {
        return new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                answers.add(response);
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A null error is recorded as a marker string, so assertEquals can tell it from a
                // real error object.
                answers.add(volleyError == null ? "error:null" : volleyError);
            }
        };
    }

    @Test
    public void status2000ReachesOnSuccessWithTheWholeBody() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A fresh phone number makes the code request valid, so the backend answers with status
        // 2000.
        VolleyRequest.getInstance(activity).postStringRequest(UrlUtil.CODE + "/" + newPhone(), new HashMap<String, String>(), listener());
        waitFor(() -> !answers.isEmpty());
        assertEquals("{\"status\":2000,\"msg\":\"成功\"}", answers.get(0));
    }

    @Test
    public void anotherStatusCallsOnErrorNullAndToastsTheServersMsg() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // "123" is not a valid phone, so the backend answers with another status and its own
        // message.
        VolleyRequest.getInstance(activity).postStringRequest(UrlUtil.CODE + "/123", new HashMap<String, String>(), listener());
        waitFor(() -> !answers.isEmpty());
        assertEquals("error:null", answers.get(0));
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBodyThatIsNotJsonCallsOnErrorNull() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An image file is fetched to get a body that is not JSON.
        VolleyRequest.getInstance(activity).getStringRequest(UrlUtil.URL + "files/adv1.png", new HashMap<String, String>(), listener());
        waitFor(() -> !answers.isEmpty());
        assertEquals("error:null", answers.get(0));
    }
}
