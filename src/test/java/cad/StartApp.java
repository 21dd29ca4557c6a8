package cad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import cad.begin.activity.StartActivity;
import cad.begin.activity.StartPageActivity;

import com.LandaRex.LandaRexSample.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would (README): the backend stand-in, then the launcher activity in
 * Robolectric, following the app from screen to screen and printing where it lands. On a fresh
 * install that is the guide; its pages are turned and its button tapped, as a user would, up to
 * the login screen.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        show(screen);
        screen = land(screen);
        if (screen instanceof StartPageActivity) {
            ViewPager pages = (ViewPager) screen.findViewById(R.id.guide_viewpager);
            for (int page = 1; page < pages.getAdapter().getCount(); page++) {
                pages.setCurrentItem(page);
                show(screen);
            }
            screen.findViewById(R.id.btn_start).performClick();
            System.out.println("   (tapped 立即体验)");
            land(screen);
        }
    }

    /** Follows the activities a screen starts until one stays for two seconds; prints each new one. */
    private static Activity land(Activity screen) throws Exception {
        for (int quiet = 0; screen.isFinishing() || quiet < 20; quiet++) {
            long end = System.currentTimeMillis() + 100;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null) {
                screen = open(intent);
                show(screen);
                quiet = 0;
            }
        }
        return screen;
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getName());
        for (String text : texts(screen.getWindow().getDecorView())) System.out.println("   " + text.replace('\n', ' '));
    }
}
