package ca.talmetia.simons;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SetsViews.ScrollSetsItem;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/** Home: dashboard, badges, loyalty, message bar, scans. */
public class AppHomeTest extends ShopTestBase {

    private static View dashboardItem(HomeActivity home, int child) {
        return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.dashboard_groups)).getChildAt(child)).getChildAt(0);
    }

    private static RecyclerView scans(HomeActivity home) {
        return home.findViewById(R.id.recent_scans);
    }

    @Test
    public void dashboardShowsProductsThenChosenLookbookGroups() {
        HomeActivity home = startAs(ALICE);
        assertEquals(List.of("New arrivals", "ATELIER NORD", "$39.00", "LIGNE CLAIRE", "$89.00  $59.00",
                "MAISON FLEUVE", "$24.00", "LIGNE CLAIRE", "$65.00", "On sale", "LIGNE CLAIRE", "$89.00  $59.00",
                "Spring looks", "Evening"), texts(home.findViewById(R.id.dashboard_groups)));
        dashboardItem(home, 1).performClick();
        assertEquals(factory().RequestProductPage("100001"), page(home));
        // universes "03" then "01": the group's "03" picture, though "01" comes first in the group
        dashboardItem(home, 6).performClick();
        assertEquals(factory().RequestBaseUrl("lookbook/women/03"), page(home));
    }

    @Test
    public void userWithoutUniversesMessageOrLoyaltyGetsDefaults() {
        HomeActivity home = startAs(BOB);
        // a man without universes: the men's section, picked by the default universes "05" first
        dashboardItem(home, 5).performClick();
        assertEquals(factory().RequestBaseUrl("lookbook/men/05"), page(home));
        assertFalse(shown(home, R.id.notification_bar));
        assertEquals("Level 0 · 0 points", text(home, R.id.loyalty_bar));
    }

    @Test
    public void notificationBarShowsMessageAndOpensItsUrl() {
        HomeActivity home = startAs(ALICE);
        assertTrue(shown(home, R.id.notification_bar));
        assertEquals("Free shipping this week", text(home, R.id.notification_bar));
        home.findViewById(R.id.notification_bar).performClick();
        assertEquals(factory().RequestBaseUrl("promo/shipping"), page(home));
    }

    @Test
    public void bagAndWishlistBadgesShowCounts() {
        HomeActivity home = startAs(ALICE);
        assertEquals("2", text(home, R.id.cart_badge));
        assertEquals("3", text(home, R.id.wishlist_badge));
        assertTrue(shown(home, R.id.cart_badge) && shown(home, R.id.wishlist_badge));
    }

    @Test
    public void loyaltyBarShowsLevelAndPoints() {
        HomeActivity home = startAs(ALICE);
        assertEquals("Level 2 · 1250 points", text(home, R.id.loyalty_bar));
    }

    @Test
    public void scanAddsFoundItemsOpensPagesAndReportsUnknownCodes() {
        HomeActivity home = startAs(ALICE);
        scan(home, "0771234500028");
        waitFor(() -> factory().RequestProductPage("100002").equals(page(home)));
        assertEquals(1, scans(home).getAdapter().getItemCount());

        scan(home, "0771234500035"); // unavailable
        waitFor(() -> factory().RequestProductPage("100003").equals(page(home)));
        scan(home, "0000000000000"); // unknown
        waitFor(() -> shown(home, R.id.error_bar));
        assertEquals(app.getString(R.string.txt_sku_not_found), text(home, R.id.error_bar));
        assertEquals(factory().RequestProductPage("100003"), page(home));
        assertEquals(1, scans(home).getAdapter().getItemCount());
    }

    @Test
    public void scanRowsShowOnlyTheirOwnItems() {
        HomeActivity home = startAs(BOB);
        RecyclerView list = scans(home);
        for (String id : new String[] {"1", "2", "3"}) {
            home.addScanItem(item(id, "45.00", "", false), false, false);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // a web-only item on sale from $100 to $10 goes first: the row is bound again, and the
        // first scan moves to a row of its own
        home.addScanItem(item("4", "100", "10", true), false, false);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        assertSame(row, list.getChildAt(0));
        ViewGroup slot = (ViewGroup) row.getChildAt(0);
        Spanned price = (Spanned) ((TextView) slot.getChildAt(1)).getText();
        assertEquals(4, price.getSpanEnd(price.getSpans(0, price.length(), StrikethroughSpan.class)[0]));
        assertEquals(View.VISIBLE, ((ViewGroup) ((ViewGroup) slot.getChildAt(0)).getChildAt(0)).getChildAt(1).getVisibility());
        assertEquals(List.of("$45.00", "BRAND 1"), texts(list.getChildAt(1)));
    }

    private ScrollSetsItem item(String id, String price, String salePrice, boolean webOnly) {
        return new ScrollSetsItem(app, id, id, "Brand " + id, price, salePrice, "", "", "0", "", "", webOnly);
    }

    @Test
    public void recentScansAreKeptReloadedAndOpenTheirProduct() throws Exception {
        File saved = new File(app.getCacheDir(), "MySimonsScanned");
        Files.writeString(saved.toPath(), "0771234500011,0000000000000");
        HomeActivity first = startAs(ALICE);
        scan(first, "0771234500028");
        waitFor(() -> factory().RequestProductPage("100002").equals(page(first)));

        HomeActivity home = start();
        waitFor(() -> shown(home, R.id.loyalty_bar));
        assertFalse(shown(home, R.id.error_bar)); // the unknown code was dropped silently
        assertEquals("0771234500028,0771234500011", Files.readString(saved.toPath()));
        RecyclerView list = scans(home);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        ViewGroup sale = (ViewGroup) row.getChildAt(0);
        Spanned price = (Spanned) ((TextView) sale.getChildAt(1)).getText();
        assertEquals("$89.00  $59.00", price.toString());
        StrikethroughSpan struck = price.getSpans(0, price.length(), StrikethroughSpan.class)[0];
        assertEquals(6, price.getSpanEnd(struck));
        assertEquals("LIGNE CLAIRE", ((TextView) sale.getChildAt(2)).getText().toString());
        assertEquals("ATELIER NORD", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(2)).getText().toString());

        sale.performClick();
        assertEquals(factory().RequestProductPage("100002"), page(home));
        assertEquals(List.of("event_tracking"), home.mAnalyticsService.eventNames);
        assertEquals("Recent scans", home.mAnalyticsService.eventParams.get(0).getString("event_label"));
    }
}
