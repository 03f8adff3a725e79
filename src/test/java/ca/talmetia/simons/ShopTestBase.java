package ca.talmetia.simons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import ca.talmetia.simons.model.webviews.WebViewInterface;
import ca.talmetia.simons.model.webviews.WebViewRequestsFactory;
import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SplashActivity;
import com.weldarix.android.notification.NotificationManagerTest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import shopserver.ShopServer;

/** Starts the shopping-server stand-in and the app the way a user does, from SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    protected static final String ALICE = "tok-alice", BOB = "tok-bob";
    protected Context app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShopServer.startOnce(Uri.parse(app.getString(R.string.shop_server_url)).getPort());
    }

    protected static WebViewRequestsFactory factory() {
        return WebViewRequestsFactory.getInstance();
    }

    /** Launches SplashActivity, with the intent when not null, and lets its second pass. */
    protected static SplashActivity splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    protected static SplashActivity splash() {
        return splash(null);
    }

    /** Starts from SplashActivity and opens the HomeActivity it starts. */
    protected HomeActivity start() {
        return start(null);
    }

    /** Starts from SplashActivity, opened with the intent, and opens the HomeActivity it starts. */
    protected HomeActivity start(Intent intent) {
        SplashActivity splash = splash(intent);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle();
        return home;
    }

    /** Logs in through the login page's hand-over, then starts again; home has loaded. */
    protected HomeActivity startAs(String token) {
        js(start()).onLoginSucceeded(token, "refresh-" + token);
        HomeActivity home = start();
        waitFor(() -> shown(home, R.id.loyalty_bar));
        return home;
    }

    /** Pushes a notification with the page URL, taps it in the tray and gives the intent that the tap started. */
    protected Intent tapNotification(String title, String url) {
        NotificationManagerTest.push("NTF", "{\"notificationId\":1,\"title\":\"" + title + "\",\"url\":\"" + url + "\"}");
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            shadowOf(tray).getAllNotifications().get(0).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
        return shadowOf((Application) app).getNextStartedActivity();
    }

    protected static WebViewInterface js(HomeActivity home) {
        return (WebViewInterface) shadowOf((WebView) home.findViewById(R.id.web_view))
                .getJavascriptInterface(HomeActivity.JS_INTERFACE_NAME);
    }

    /** Both networks disconnected, as SplashActivity sees them. */
    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Taps the footer's scan entry and answers its intent as the barcode scanner app would. */
    protected static void scan(HomeActivity home, String code) {
        home.findViewById(R.id.footer_scan).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.SCAN_ACTION, request.getAction());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(HomeActivity.SCAN_RESULT, code));
    }

    protected static String page(HomeActivity home) {
        return shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    protected static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** What a view shows, in order: each text, and a web page as "[web page] URL". */
    protected static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (!view.isShown()) {
            return found;
        }
        if (view instanceof WebView) {
            found.add("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    protected static boolean shown(HomeActivity home, int id) {
        return home.findViewById(id).isShown();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread's posted work until the condition holds (background calls post there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
