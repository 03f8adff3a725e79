/*
 * Checks the shopping app's start-up, login, page navigation and logout end to end under
 * Robolectric, against the shop server that ShopTestBase starts before each test. Each test
 * launches SplashActivity through start or startAs, runs its one-second delay, and then builds the
 * HomeActivity it started. The test drives that activity by clicking views or by calling the web
 * view's JavaScript interface directly, as a loaded page would. Results are read from the last URL
 * the web view loaded and from which layouts are shown. Tokens stored by one start stay in place
 * for the next start within the same test.
 */
package ca.talmetia.simons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Start, log in, pages, log out. */
public class AppStartTest extends ShopTestBase {

    @Test
    public void startWithoutTokenShowsLoginPage() {
        HomeActivity home = start();
        assertTrue(home.getIntent().getBooleanExtra("go_to_login", false));
        assertEquals(factory().RequestLoginPage(), page(home));
        assertFalse(shown(home, R.id.splash_layout));
        assertFalse(shown(home, R.id.footer_menu));
    }

    @Test
    public void startOfflineShowsDialogAndOkCloses() {
        // goOffline marks both Wi-Fi and mobile as disconnected, and splash() runs the delayed
        // pass that reacts by showing this dialog.
        goOffline();
        SplashActivity splash = splash();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_internet_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(((android.widget.ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertFalse(splash.isFinishing());
        // OK finishes the splash without starting HomeActivity, so nothing is left open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backDuringTheSplashDelayOpensNothing() {
        goOffline();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // The activity is destroyed before its one-second delay is run, so idling afterwards
        // checks that the work posted during setup shows no dialog once the activity is gone.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginHandOverKeepsTokensAndNextStartSkipsLogin() {
        HomeActivity home = start();
        // onLoginSucceeded is the login page's hand-over of access and refresh tokens;
        // goToDashboard is then called with false, unlike the wizard flow further down, which
        // passes true.
        js(home).onLoginSucceeded(ALICE, "r");
        js(home).goToDashboard(false, "");
        idle();
        assertTrue(shown(home, R.id.dashboard_layout));
        assertTrue(shown(home, R.id.footer_menu));
        // The loyalty bar appears only after background work posts back to the UI thread, so a
        // plain idle would not be enough.
        waitFor(() -> shown(home, R.id.loyalty_bar));

        HomeActivity second = start();
        assertFalse(second.getIntent().getBooleanExtra("go_to_login", true));
        assertTrue(shown(second, R.id.dashboard_layout));
        // This start found a token, so the dashboard shows without the web view ever loading a
        // URL.
        assertNull(page(second));
        waitFor(() -> shown(second, R.id.loyalty_bar));
    }

    @Test
    public void menuAndFooterEntriesLoadTheirPages() {
        HomeActivity home = startAs(ALICE);
        int[] entries = {R.id.footer_shop, R.id.top_wishlist, R.id.top_cart, R.id.loyalty_bar};
        String[] urls = {factory().RequestShopPage(), factory().RequestWishlistPage(),
                factory().RequestCartPage(), factory().RequestLoyaltyPage()};
        // Entries and URLs are paired by index, and no idle runs between a click and its check, so
        // each page must load at once.
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(urls[i], page(home));
        }
        EditText search = home.findViewById(R.id.top_search);
        search.setText("linen shirt");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The space in the query is percent-encoded as %20 in the search URL.
        assertEquals(factory().RequestBaseUrl("search?q=linen%20shirt"), page(home));

        String[] more = {"account", "wardrobe", "orders", "preferences", "stores", "policies", "terms",
                "my-card", "gift-card", "directory", "locate", "service", "media/own", "media/facebook",
                "media/instagram-1", "media/instagram-2", "media/twitter", "media/pinterest", "media/youtube"};
        // Guards the pairing below: menu item i must map to path i, so an added or reordered menu
        // entry fails here first.
        assertEquals(more.length, home.getResources().getStringArray(R.array.menu_more).length);
        for (int i = 0; i < more.length; i++) {
            // The menu dialog is opened again for each item, and the latest dialog is fetched
            // after an idle lets it show.
            home.findViewById(R.id.footer_more).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            assertEquals(factory().RequestBaseUrl(more[i]), page(home));
        }
    }

    @Test
    public void logoutClearsTokensAndShowsLogin() {
        HomeActivity home = startAs(ALICE);
        js(home).logoutThenGoToLogin();
        idle();
        assertEquals(factory().RequestLoginPage(), page(home));
        // With the access token cleared, the next start is sent to login again.
        assertNull(factory().getAccessToken());
        assertFalse(shown(home, R.id.footer_menu));
        assertFalse(shown(home, R.id.loyalty_bar));
        assertTrue(start().getIntent().getBooleanExtra("go_to_login", false));
    }

    @Test
    public void wizardThenPreferencesPopupTimeline() {
        HomeActivity home = startAs(ALICE);
        js(home).goToWizard();
        idle();
        assertEquals(factory().RequestWizardPage(), page(home));

        js(home).goToDashboard(true, "Alice");
        idle();
        assertTrue(shown(home, R.id.preference_popup));
        assertTrue(text(home, R.id.preference_popup).contains("Alice"));
        assertFalse(shown(home, R.id.dashboard_layout));
        // After one second the dashboard is shown while the popup is still up; waitFor then runs
        // until the popup has gone and the loyalty bar shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(home, R.id.dashboard_layout));
        assertTrue(shown(home, R.id.preference_popup));
        waitFor(() -> !shown(home, R.id.preference_popup) && shown(home, R.id.loyalty_bar));
    }

    @Test
    public void wideEyesTurnsInstructionsOff() {
        HomeActivity home = startAs(ALICE);
        home.findViewById(R.id.footer_model).performClick();
        // Before goToWideEyes, the model entry opens the instructions page; afterwards, the same
        // entry opens the model page directly.
        assertEquals(factory().RequestWideEyesInfosPage(), page(home));
        js(home).goToWideEyes();
        idle();
        assertEquals(factory().RequestWideEyesPage(), page(home));
        home.findViewById(R.id.footer_model).performClick();
        assertEquals(factory().RequestWideEyesPage(), page(home));
    }

    @Test
    public void tappedNotificationUrlOpensOnceAfterLogin() {
        Intent tapped = tapNotification("Spring", "promo/spring");
        // The notification's URL waits through login and loads in place of the dashboard once
        // goToDashboard is called.
        HomeActivity home = start(tapped);
        assertEquals(factory().RequestLoginPage(), page(home));
        js(home).onLoginSucceeded(ALICE, "r");
        js(home).goToDashboard(false, "");
        idle();
        assertEquals(factory().RequestBaseUrl("promo/spring"), page(home));
        assertTrue(shown(home, R.id.top_menu) && shown(home, R.id.footer_menu));
        assertFalse(shown(home, R.id.splash_layout));
        // Nothing remains for loadNotifications to return after the URL has been opened.
        assertEquals("", home.loadNotifications());
        // home, which loads the user, was skipped: the model page's instructions still move on
        home.findViewById(R.id.footer_model).performClick();
        js(home).goToWideEyes();
        idle();
        assertEquals(factory().RequestWideEyesPage(), page(home));

        // started without the splash, home restarts it and keeps the URL
        HomeActivity.isReady = false;
        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class, tapped.setClass(app, HomeActivity.class)).setup().get();
        assertEquals("promo/spring", shadowOf(restarted).getNextStartedActivity().getStringExtra(HomeActivity.EXTRA_GOTO_URL));
    }

    @Test
    public void redirectAndRetryingErrorDialog() {
        HomeActivity home = startAs(ALICE);
        js(home).requestRedirect(factory().RequestBaseUrl("lookbook/women/03"));
        idle();
        assertEquals(factory().RequestBaseUrl("lookbook/women/03"), page(home));

        // The dialog's title carries the code, and its positive button retries by loading the URL
        // passed with it.
        js(home).displayErrorDialog("503", factory().RequestOrdersPage());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error 503", ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(factory().RequestOrdersPage(), page(home));
    }

    @Test
    public void rejectedTokenLogsOutAndShowsLogin() {
        // The token stored here is one the server rejects, and the next start tries to load home
        // with it.
        js(start()).onLoginSucceeded("tok-expired", "r");
        HomeActivity home = start();
        // getVisibility reads only the bar's own flag, while shown also requires its parents to be
        // shown; the bar's flag turns visible even though the screen is back at login.
        waitFor(() -> home.findViewById(R.id.loyalty_bar).getVisibility() == android.view.View.VISIBLE);
        assertFalse(shown(home, R.id.loyalty_bar));
        assertEquals(factory().RequestLoginPage(), page(home));
        assertNull(factory().getAccessToken());
    }
}
