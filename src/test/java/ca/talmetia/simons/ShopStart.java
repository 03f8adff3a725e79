/*
 * Runs the whole app under Robolectric and prints what each screen shows, step by step. A local
 * SDK server runs for the whole class, and run then takes one of two paths. Offline, it shows the
 * start dialog, taps OK and reports whether the splash finished. Online, it starts from
 * SplashActivity and hands login tokens to the web page's JavaScript interface. It then waits for
 * the SDK to sign up and scans any codes given. Finally it starts again twice, writing the second
 * start to a PNG, the last time through a tapped notification's intent.
 */
package ca.talmetia.simons;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SplashActivity;
import com.weldarix.android.client.Client;
import com.weldarix.android.client.ClientSettings;
import com.weldarix.stub.SdkServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start command, not part of the test suite (see README): runs the shopping-server
 * stand-in, the SDK-server stand-in on the port of the SDK's server setting and the app from
 * SplashActivity under Robolectric, prints what the screen shows at each step and writes a PNG of
 * home at the second start. The last step taps a pushed notification and shows its page.
 * mvn test -Dtest=ShopStart [-Dshop.user=tok-bob] [-Dshop.scan=CODE,...] [-Dshop.offline=true]
 * [-Dshop.png=FILE]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopStart extends ShopTestBase {
    /**
     * Static because the class-level setup and teardown methods that own it must be static.
     */
    private static SdkServer sdkServer;

    @BeforeClass
    public static void startSdkServer() throws Exception {
        // The port comes from the SDK's own server URL, so the SDK's requests reach this server;
        // URI.getPort gives -1 when that URL names no port.
        sdkServer = SdkServer.start(URI.create(ClientSettings.serverBase).getPort(), new File("stubs/sdk-server/data"));
    }

    @AfterClass
    public static void stopSdkServer() {
        sdkServer.stop();
    }

    @Test
    public void run() throws Exception {
        // The same path receives either the offline dialog or the second start's home screen,
        // since only one of the two paths runs.
        String png = System.getProperty("shop.png", System.getProperty("java.io.tmpdir") + "/shop-screen.png");
        // Boolean.getBoolean is true only when the system property shop.offline equals "true",
        // ignoring case.
        if (Boolean.getBoolean("shop.offline")) {
            goOffline();
            SplashActivity splash = splash();
            Dialog dialog = ShadowDialog.getLatestDialog();
            show("Start without network", dialog.getWindow().getDecorView(), png);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's effects are posted to the main looper, so isFinishing is read only after
            // idling.
            idle();
            System.out.println("OK tapped; the app has closed: " + splash.isFinishing());
            // Ends here so the offline run never reaches the login steps.
            return;
        }
        HomeActivity home = start();
        show("First start", home.getWindow().getDecorView(), null);

        // The refresh token is a fixed literal; only the access token can be changed from the
        // command line.
        js(home).onLoginSucceeded(System.getProperty("shop.user", ALICE), "refresh");
        js(home).goToDashboard(false, "");
        // Each waitFor fails the run after about ten seconds without the condition.
        waitFor(() -> shown(home, R.id.loyalty_bar));
        show("After the login page handed its tokens over", home.getWindow().getDecorView(), null);
        waitFor(() -> Client.sharedInstance().signedUp());
        System.out.println("SDK signed up with its server, token " + Client.sharedInstance().getToken());

        // An unset property splits into one empty string, which the check below skips; "A,,B"
        // scans A and B.
        for (String code : System.getProperty("shop.scan", "").split(",")) {
            if (!code.isEmpty()) {
                String before = page(home);
                scan(home, code);
                // Stops once the web view reports another last URL, or once the error bar shows
                // for a code that loaded nothing.
                waitFor(() -> page(home) != before || shown(home, R.id.error_bar));
                show("Scanned " + code, home.getWindow().getDecorView(), null);
                // Hides the error bar again so the next scan's wait does not end at once on the
                // previous error.
                home.findViewById(R.id.error_bar).setVisibility(View.GONE);
            }
        }

        // This start has no login step, so the loyalty bar appearing shows the earlier login was
        // kept across starts.
        HomeActivity second = start();
        waitFor(() -> shown(second, R.id.loyalty_bar));
        show("Second start", second.getWindow().getDecorView(), png);

        HomeActivity tapped = start(tapNotification("Spring collection", "promo/spring"));
        // Any loaded URL ends the wait; the page opened for the notification is then printed.
        waitFor(() -> page(tapped) != null);
        show("Tapped the pushed notification \"Spring collection\"", tapped.getWindow().getDecorView(), null);
    }

    /**
     * Always prints the texts; a PNG is written only when a path is given.
     */
    private static void show(String title, View screen, String png) throws Exception {
        System.out.println("=== " + title);
        texts(screen).forEach(System.out::println);
        if (png != null) {
            // Sized to the view's laid-out size; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels need the class's NATIVE graphics mode.
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png);
        }
    }
}
