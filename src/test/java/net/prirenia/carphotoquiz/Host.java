package net.prirenia.carphotoquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.prirenia.carphotoquiz.host.BillingServiceStandIn;
import net.prirenia.carphotoquiz.host.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start: the Play Store's billing service and the servers, as a
 * device would have them, and the main looper that the app's background work reports to.
 */
public class Host {
    public static void start(boolean withBilling) throws Exception {
        if (withBilling) {
            BillingServiceStandIn.register(RuntimeEnvironment.getApplication());
        }
        StandInServer.start();
        Game.setCurrentTableNameSubject(IConst.TABLE_NAME_SUBJECT);
    }

    public static void stop() {
        Glide.tearDown();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, letting background threads report. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Follows the activity that `from` started, as Android would, and returns its controller. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    public static MainMenuActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return follow(splash, MainMenuActivity.class).visible().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The child views of a group, as a test walks them. */
    public static View child(View group, int... path) {
        View view = group;
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }
}
