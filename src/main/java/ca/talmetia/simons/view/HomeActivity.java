/*
 * Runs the app's main screen and routes every navigation either to one WebView or to the native
 * dashboard. onCreate first sends the user through SplashActivity unless isReady is set. It then
 * builds the WebViewController, exposes its JavaScript bridge and wires the menus, whose entries
 * all end in showPage with a URL from the controller. Network work is queued on one background
 * executor, so tasks run strictly in submission order. The public update and scan methods take
 * results back and change views, so they must run on the UI thread; closePreferencePopup is the
 * exception, as it posts itself. Recent scans are kept as barcodes, persisted through the
 * controller as one comma-joined string, and shown as three-item rows in a RecyclerView.
 */
package ca.talmetia.simons.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.AnalyticsService;
import ca.talmetia.simons.R;
import ca.talmetia.simons.controller.WebViewController;
import ca.talmetia.simons.model.User;
import ca.talmetia.simons.view.ClothSnapView.ClothSnapAdapter;
import ca.talmetia.simons.view.ClothSnapView.ClothSnapSet;
import ca.talmetia.simons.view.SetsViews.DashboardGroup;
import ca.talmetia.simons.view.SetsViews.ScrollSets;
import ca.talmetia.simons.view.SetsViews.ScrollSetsItem;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main screen: the splash part until the first page shows, then the top menu, the WebView
 * that shows the web pages, the home dashboard with the recent scans, and the footer menu. With
 * the "go_to_login" extra it starts on the login page, otherwise on home. The controller's calls
 * that reach the network run one after the other on a background thread.
 */
public class HomeActivity extends AppCompatActivity {

    /** Extra holding a URL to open at the next home visit instead of home: a tapped notification's. */
    public final static String EXTRA_GOTO_URL = "goto_url";

    /** The barcode scanner app's intent action and the extra of its reply. */
    public final static String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public final static String SCAN_RESULT = "SCAN_RESULT";
    /**
     * Request code matched in onActivityResult to tell a barcode scanner reply from any other
     * result.
     */
    private final static int   REQUEST_SCAN = 1;

    /** Name under which the web pages reach the WebViewInterface. */
    public final static String JS_INTERFACE_NAME = "Android";

    /** Set by SplashActivity before it starts this activity; without it the splash runs first. */
    public static boolean isReady = false;

    public View gAppFooterMenu;
    public View gSplashLayout;
    public View gMainLayout;
    public AnalyticsService mAnalyticsService = new AnalyticsService();

    private WebViewController m_WebViewController;
    /**
     * One thread serves all background tasks, so they never overlap and run in the order queued.
     * The saved-scan lookups from onCreate therefore run before any home refresh queued afterward.
     */
    private ExecutorService   m_NetworkExecutor = Executors.newSingleThreadExecutor();

    private WebView      m_WebView;
    private View         m_TopMenu;
    private View         m_DashboardLayout;
    private LinearLayout m_DashboardGroups;
    private TextView     m_CartBadge;
    private TextView     m_WishlistBadge;
    private TextView     m_LoyaltyBar;
    private TextView     m_NotificationBar;
    private TextView     m_ErrorBar;
    private TextView     m_PreferencePopup;

    /**
     * URL opened by a tap on the notification bar; null makes the tap do nothing.
     */
    private String m_sNotificationUrl = null;
    /**
     * The EXTRA_GOTO_URL this activity was started with, held until loadNotifications hands it out
     * once.
     */
    private String m_sRememberedUrl = null;

    /** Saved barcodes, newest first, and the items shown for them. */
    private ArrayList<String>         m_ListScanCodes = new ArrayList<String>();
    /**
     * Items shown under recent scans, in display order. This can differ from the saved barcode
     * order, since reloaded items are appended in the order addScanItem receives them.
     */
    private ArrayList<ScrollSetsItem> m_ListScanItems = new ArrayList<ScrollSetsItem>();
    /**
     * This list, handed to the adapter in onCreate, is never reassigned; updateRecentScans clears
     * and refills it in place and then notifies the adapter.
     */
    private ArrayList<ClothSnapSet>   m_ListClothSnapSets = new ArrayList<ClothSnapSet>();
    private ClothSnapAdapter          m_ClothSnapAdapter;

    /**
     * A single Runnable instance is kept so displayErrorBar can remove a pending hide before
     * posting a new one; a fresh instance each time could not be cancelled.
     */
    private final Runnable m_HideErrorBar = new Runnable() {
        @Override
        public void run() {
            m_ErrorBar.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the splash has not run, the screen hands any goto URL on to SplashActivity and
        // finishes. Returning here skips setContentView, so none of the view fields are set for
        // this instance.
        if (!isReady) {
            startActivity(new Intent(this, SplashActivity.class)
                    .putExtra(EXTRA_GOTO_URL, getIntent().getStringExtra(EXTRA_GOTO_URL)));
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        gSplashLayout = findViewById(R.id.splash_layout);
        gMainLayout = findViewById(R.id.main_layout);
        gAppFooterMenu = findViewById(R.id.footer_menu);
        m_TopMenu = findViewById(R.id.top_menu);
        m_WebView = (WebView) findViewById(R.id.web_view);
        m_DashboardLayout = findViewById(R.id.dashboard_layout);
        m_DashboardGroups = (LinearLayout) findViewById(R.id.dashboard_groups);
        m_CartBadge = (TextView) findViewById(R.id.cart_badge);
        m_WishlistBadge = (TextView) findViewById(R.id.wishlist_badge);
        m_LoyaltyBar = (TextView) findViewById(R.id.loyalty_bar);
        m_NotificationBar = (TextView) findViewById(R.id.notification_bar);
        m_ErrorBar = (TextView) findViewById(R.id.error_bar);
        m_PreferencePopup = (TextView) findViewById(R.id.preference_popup);

        // The controller must exist before the bridge registration and initMenus below, since both
        // read from it.
        m_WebViewController = new WebViewController(this, getApplicationContext());

        // JavaScript must be on for the pages to run and to reach the bridge.
        m_WebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links the pages follow load inside this WebView rather than
        // being handed to a browser app.
        m_WebView.setWebViewClient(new WebViewClient());
        // Pages reach the controller's WebViewInterface as the global object named
        // JS_INTERFACE_NAME, for example Android.goToWizard().
        m_WebView.addJavascriptInterface(m_WebViewController.getWebViewInterface(), JS_INTERFACE_NAME);

        RecyclerView recentScans = (RecyclerView) findViewById(R.id.recent_scans);
        recentScans.setLayoutManager(new LinearLayoutManager(this));
        m_ClothSnapAdapter = new ClothSnapAdapter(this, m_ListClothSnapSets);
        recentScans.setAdapter(m_ClothSnapAdapter);

        // Menu URLs are fetched from the controller once here and captured in the listeners, so
        // they stay fixed for the life of this screen.
        initMenus();

        m_sRememberedUrl = getIntent().getStringExtra(EXTRA_GOTO_URL);

        // Queues the saved barcode lookups before the first home refresh, so the single executor
        // runs them first.
        reloadScanItems();

        // The default is true, so an intent without "go_to_login" also opens the login page; only
        // an explicit false goes straight to the dashboard.
        if (getIntent().getBooleanExtra("go_to_login", true)) {
            onLogin();
        } else {
            // No preference popup and an empty name on this direct entry.
            m_WebViewController.goToDashboard(false, "");
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets queued ones finish; calling runInBackground after
        // this point would throw RejectedExecutionException.
        m_NetworkExecutor.shutdown();
        super.onDestroy();
    }

    private void runInBackground(Runnable p_Task) {

        m_NetworkExecutor.execute(p_Task);
    }

    private void initMenus() {

        View.OnClickListener homeEntry = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHome();
            }
        };
        findViewById(R.id.top_home).setOnClickListener(homeEntry);
        findViewById(R.id.footer_home).setOnClickListener(homeEntry);
        ((TextView) findViewById(R.id.top_search)).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // The typed text is handed as is to getPageSearch.
                showPage(m_WebViewController.getPageSearch(v.getText().toString()));
                return true;
            }
        });
        setPageEntry(R.id.top_wishlist, m_WebViewController.getPageWishlist());
        setPageEntry(R.id.top_cart, m_WebViewController.getPageCart());
        setPageEntry(R.id.loyalty_bar, m_WebViewController.getPageLoyalty());
        setPageEntry(R.id.footer_shop, m_WebViewController.getPageShop());

        m_NotificationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_sNotificationUrl != null) {
                    onRequestURL(m_sNotificationUrl);
                }
            }
        });
        findViewById(R.id.footer_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner is reached by its intent action, and its reply returns to
                // onActivityResult under REQUEST_SCAN.
                startActivityForResult(new Intent(SCAN_ACTION), REQUEST_SCAN);
            }
        });
        findViewById(R.id.footer_model).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onModel();
            }
        });
        findViewById(R.id.footer_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMore();
            }
        });
    }

    private void setPageEntry(int p_nViewId, final String p_sUrl) {

        findViewById(p_nViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(p_sUrl);
            }
        });
    }

    /**
     * The More menu: its entries (R.array.menu_more) open these pages, in the same order.
     */
    private void onMore() {

        // Dialog entry number which opens sPages[which], so this array must list the same 19 pages
        // in the same order as R.array.menu_more. For example, the third entry opens the orders
        // page, and a resource with more entries would index past the end.
        final String[] sPages = {
                m_WebViewController.getPageAccount(),
                m_WebViewController.getPageWardrobe(),
                m_WebViewController.getPageOrders(),
                m_WebViewController.getPagePreferences(),
                m_WebViewController.getPageNearStores(),
                m_WebViewController.getPagePolitics(),
                m_WebViewController.getPageTermsAndCondition(),
                m_WebViewController.getPageMyCard(),
                m_WebViewController.getPageGiftCard(),
                m_WebViewController.getPageDirectory(),
                m_WebViewController.getPageLocate(),
                m_WebViewController.getPageService(),
                m_WebViewController.getPageMediaSimons(),
                m_WebViewController.getPageMediaFacebook(),
                m_WebViewController.getPageMediaInsta1(),
                m_WebViewController.getPageMediaInsta2(),
                m_WebViewController.getPageMediaTwitter(),
                m_WebViewController.getPageMediaPinterest(),
                m_WebViewController.getPageMediaYoutube()};

        new AlertDialog.Builder(this)
                .setItems(R.array.menu_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPage(sPages[which]);
                    }
                })
                .show();
    }

    /**
     * Shows the WebView, in place of the dashboard, loading the URL.
     */
    private void showPage(String p_sUrl) {

        m_DashboardLayout.setVisibility(View.GONE);
        m_WebView.setVisibility(View.VISIBLE);
        m_WebView.loadUrl(p_sUrl);
    }

    // NAVIGATION /////////////////////////////////////////////////////////////

    /**
     * The login page, without the menus, in place of the splash.
     */
    public void onLogin() {

        // Both menus are hidden so the login page fills the main layout; onHome brings them back.
        m_TopMenu.setVisibility(View.GONE);
        gAppFooterMenu.setVisibility(View.GONE);
        gSplashLayout.setVisibility(View.GONE);
        gMainLayout.setVisibility(View.VISIBLE);
        showPage(m_WebViewController.getPageLogin());
    }

    /**
     * Clears what home showed of the user who logged out.
     */
    public void onLogout() {

        // Dashboard groups are dropped and the badges set to 0, which updateBadge turns into
        // hidden badges.
        m_DashboardGroups.removeAllViews();
        updateCartCount(0);
        updateWishlistCount(0);
        // An empty message hides the bar, and the null URL makes a later tap on it do nothing.
        updateNotificationBar("", null);
        m_LoyaltyBar.setVisibility(View.GONE);
    }

    /**
     * Shows the dashboard with the menus and refreshes it from the server: the user (or, once the
     * user is known, the badge counts), the groups, the message and the loyalty bar.
     */
    public void onHome() {

        // View changes are made here on the UI thread; only the controller calls go to the
        // executor.
        enableTopMenu();
        gAppFooterMenu.setVisibility(View.VISIBLE);
        m_WebView.setVisibility(View.GONE);
        m_DashboardLayout.setVisibility(View.VISIBLE);

        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The user check runs on the background thread when the task starts, after any
                // earlier queued tasks, not at the moment home was opened.
                if (m_WebViewController.getUser() == null) {
                    m_WebViewController.onAssignUser();
                } else {
                    m_WebViewController.syncCartWhishlistCount();
                }
                // These three refreshes run one after another on the same thread, in this order,
                // after the user step above.
                m_WebViewController.syncDashboardDisplay();
                m_WebViewController.syncNotificationBar();
                m_WebViewController.syncLoyaltyBar();
            }
        });
    }

    public void onWizard() {

        showPage(m_WebViewController.getPageWizard());
    }

    /**
     * The wide eyes page, preceded by its instructions page while the user has them on.
     */
    public void onModel() {

        User user = m_WebViewController.getUser();
        // Worked cases: no user yet, or instructions still on, opens the instructions page; a user
        // with them turned off opens the wide eyes page itself.
        showPage(user != null && !user.hasWideEyesInstructions() ?
                m_WebViewController.getPageWideEyes() : m_WebViewController.getPageWideEyesInfos());
    }

    public void onProduct(String p_sItemId) {

        showPage(m_WebViewController.getPageProduct(p_sItemId));
    }

    public void onRequestURL(String p_sUrl) {

        showPage(p_sUrl);
    }

    public void enableTopMenu() {

        m_TopMenu.setVisibility(View.VISIBLE);
    }

    public void showPreferencePopup(String p_sName) {

        // The name fills the placeholder of txt_preferences_saved.
        m_PreferencePopup.setText(getString(R.string.txt_preferences_saved, p_sName));
        m_PreferencePopup.setVisibility(View.VISIBLE);
    }

    /**
     * May be called from any thread (the controller calls it from a timer).
     */
    public void closePreferencePopup() {

        // runOnUiThread runs the hide at once when already on the UI thread, otherwise posts it
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_PreferencePopup.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The URL this activity was opened with, given once for the next home visit; else "".
     */
    public String loadNotifications() {

        // Read-and-clear: the first call after start returns the URL, and later calls return ""
        // for the rest of this activity instance.
        String sUrl = m_sRememberedUrl;
        m_sRememberedUrl = null;
        return sUrl != null ? sUrl : "";
    }

    public void onDisplayRequestErrorDialog(String p_sErrorCode, final String p_sUrl) {

        // Retry reloads the same URL through onRequestURL; the null negative listener only
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.txt_request_error_title, p_sErrorCode))
                .setMessage(R.string.txt_request_error_message)
                .setPositiveButton(R.string.txt_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRequestURL(p_sUrl);
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    public void displayErrorBar(String p_sMessage) {

        m_ErrorBar.setText(p_sMessage);
        m_ErrorBar.setVisibility(View.VISIBLE);
        // Removing the pending hide first gives each message its full 3000 ms. Messages at 0 ms
        // and 2000 ms leave the bar up until 5000 ms, not 3000 ms.
        m_ErrorBar.removeCallbacks(m_HideErrorBar);
        m_ErrorBar.postDelayed(m_HideErrorBar, 3000);
    }

    // HOME DISPLAY ///////////////////////////////////////////////////////////

    public void updateDashboardDisplay(ArrayList<DashboardGroup> p_ListGroups) {

        // Old rows are removed first so repeated refreshes replace the dashboard instead of
        // stacking.
        m_DashboardGroups.removeAllViews();

        for (DashboardGroup group : p_ListGroups) {

            TextView title = new TextView(this);
            title.setText(group.getName());
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.BLACK);
            m_DashboardGroups.addView(title);

            for (ScrollSets set : group.getListScrollSets()) {

                LinearLayout row = new LinearLayout(this);
                for (ScrollSetsItem item : set.getItems()) {
                    // A null item ends the row: any items after it in the same set are not shown.
                    if (item == null) {
                        break;
                    }
                    // Width 0 with weight 1 splits the row evenly among its items; for example,
                    // two items each take half.
                    row.addView(makeItemView(item),
                            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                }
                m_DashboardGroups.addView(row);
            }
        }
    }

    /**
     * A dashboard item: its picture, brand and price (a sale strikes the first price through). A
     * product opens its page, a lookbook picture its link.
     */
    private View makeItemView(final ScrollSetsItem p_Item) {

        // 4 dp converted to pixels. The picture is 30 times that, 120 dp high, so at density 2 the
        // padding is 8 px and the picture 240 px.
        int nPadding = (int) (4 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(nPadding, nPadding, nPadding, nPadding);

        ImageView image = new ImageView(this);
        image.setBackgroundColor(0xFFDDDDDD);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 30 * nPadding));
        // With no image URL the grey background stays as a placeholder; otherwise AQuery loads the
        // picture into the view.
        if (!p_Item.getImageURL().isEmpty()) {
            new AQuery(this).id(image).image(p_Item.getImageURL());
        }

        if (!p_Item.getBrand().isEmpty()) {
            TextView brand = new TextView(this);
            brand.setText(p_Item.getBrand().toUpperCase());
            layout.addView(brand);
        }
        if (!p_Item.getDisplayPrice().isEmpty()) {
            String sPrice = p_Item.getDisplayPrice();
            // A "~" marks a sale. Each one is shown as a space, which keeps the text length, so
            // the index found in the raw price still fits the shown text. For "$50 ~$30", " ~" is
            // at 3, the text becomes "$50  $30" and characters 0 to 3, "$50", are struck through.
            // No " ~", or one at the start, means no strike.
            SpannableString sSpannedPrice = new SpannableString(sPrice.replace("~", " "));
            int nSaleStart = sPrice.indexOf(" ~");
            if (nSaleStart > 0) {
                sSpannedPrice.setSpan(new StrikethroughSpan(), 0, nSaleStart, 0);
            }
            TextView price = new TextView(this);
            price.setText(sSpannedPrice);
            layout.addView(price);
        }

        // A non-empty product id wins; otherwise the item's link is passed through the
        // controller's getUrlWithBase and opened in the WebView.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!p_Item.getProductId().isEmpty()) {
                    onProduct(p_Item.getProductId());
                } else {
                    onRequestURL(m_WebViewController.getUrlWithBase(p_Item.getLink()));
                }
            }
        });
        return layout;
    }

    /**
     * Shows the message, hidden when empty; a tap opens the URL when there is one.
     */
    public void updateNotificationBar(String p_sMessage, String p_sUrl) {

        // The URL is stored even with an empty message, so a hidden bar still holds it. The
        // message must not be null, since isEmpty is called on it.
        m_sNotificationUrl = p_sUrl;
        m_NotificationBar.setText(p_sMessage);
        m_NotificationBar.setVisibility(p_sMessage.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void updateCartCount(int p_nCount) {

        updateBadge(m_CartBadge, p_nCount);
    }

    public void updateWishlistCount(int p_nCount) {

        updateBadge(m_WishlistBadge, p_nCount);
    }

    private void updateBadge(TextView p_Badge, int p_nCount) {

        p_Badge.setText(String.valueOf(p_nCount));
        // Counts of 0 or below hide the badge, though its text is still set.
        p_Badge.setVisibility(p_nCount > 0 ? View.VISIBLE : View.GONE);
    }

    public void updateLoyaltyBar(int p_nLevel, int p_nPoints) {

        // The level and points fill txt_loyalty's two placeholders, in that order.
        m_LoyaltyBar.setText(getString(R.string.txt_loyalty, p_nLevel, p_nPoints));
        m_LoyaltyBar.setVisibility(View.VISIBLE);
    }

    // RECENT SCANS ///////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply to the scan request is used; a cancelled scan or a null intent
        // is ignored.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            final String sBarcode = data.getStringExtra(SCAN_RESULT);
            // The barcode lookup goes to the network executor; its flags are the reverse of those
            // used in reloadScanItems.
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    m_WebViewController.requestProductByBarcode(sBarcode, true, false);
                }
            });
        }
    }

    /**
     * Looks the saved barcodes up again, in their order; the found ones are shown, the unknown
     * ones dropped.
     */
    private void reloadScanItems() {

        // The saved barcodes come back as one comma-joined string, in the form addScanItem writes.
        String sSaved = m_WebViewController.loadScanItems(this);
        // The empty check matters: "".split(",") yields one empty string, which would queue a
        // lookup for a blank barcode.
        if (!sSaved.isEmpty()) {
            m_ListScanCodes.addAll(Arrays.asList(sSaved.split(",")));
        }
        // One task per barcode, queued in saved order; the single executor runs them one at a time
        // in that order.
        for (final String sBarcode : m_ListScanCodes) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    m_WebViewController.requestProductByBarcode(sBarcode, false, true);
                }
            });
        }
    }

    /**
     * A new scan goes first and is saved; a reloaded one (displayOnly) is shown after the others.
     * The product page, when asked for, is opened by the controller.
     */
    public void addScanItem(ScrollSetsItem p_Item, boolean p_bRedirect, boolean p_bDisplayOnly) {

        // Any shown item with the same id is removed first, so a repeated scan moves the item
        // instead of showing it twice.
        removeShownScanItem(p_Item.getId());
        if (p_bDisplayOnly) {
            // Reloaded items are appended, and the saved code list is left alone, since it already
            // holds their barcodes.
            m_ListScanItems.add(p_Item);
        } else {
            m_ListScanItems.add(0, p_Item);
            // Removing and then inserting at 0 moves a known code to the front: [A, B, C] with B
            // scanned becomes [B, A, C], and the list is saved at once.
            m_ListScanCodes.remove(p_Item.getId());
            m_ListScanCodes.add(0, p_Item.getId());
            m_WebViewController.saveScanItems(this, TextUtils.join(",", m_ListScanCodes));
        }
        updateRecentScans();
    }

    public void removeInvalidRecentScanItem(String p_sBarcode) {

        // The barcode leaves both the shown list and the saved codes, and the shorter list is
        // written back.
        removeShownScanItem(p_sBarcode);
        m_ListScanCodes.remove(p_sBarcode);
        m_WebViewController.saveScanItems(this, TextUtils.join(",", m_ListScanCodes));
        updateRecentScans();
    }

    private void removeShownScanItem(String p_sBarcode) {

        // Walking backwards means remove(i) shifts only entries already checked, so every match is
        // removed, duplicates included.
        for (int i = m_ListScanItems.size() - 1; i >= 0; i--) {
            if (m_ListScanItems.get(i).getId().equals(p_sBarcode)) {
                m_ListScanItems.remove(i);
            }
        }
    }

    /**
     * Rebuilds the ClothSnapSet rows, three items a row, a null ending a short row.
     */
    private void updateRecentScans() {

        m_ListClothSnapSets.clear();
        String sCategory = getString(R.string.txt_recent_scans);

        // Rows start every 3 items: 7 items give rows starting at 0, 3 and 6. The last row has one
        // item, with the rest of its arrays left at null and false for bWebOnly.
        for (int nStart = 0; nStart < m_ListScanItems.size(); nStart += 3) {

            String[] sIds = new String[3];
            String[] sPrices = new String[3];
            String[] sTypes = new String[3];
            String[] sColors = new String[3];
            String[] sImages = new String[3];
            boolean[] bWebOnly = new boolean[3];
            String[] sCategories = new String[3];

            for (int i = 0; i < 3 && nStart + i < m_ListScanItems.size(); i++) {
                ScrollSetsItem item = m_ListScanItems.get(nStart + i);
                sIds[i] = item.getProductId();
                sPrices[i] = item.getDisplayPrice();
                sTypes[i] = item.getBrand();
                sColors[i] = item.getColors();
                sImages[i] = item.getImageURL();
                bWebOnly[i] = item.isWebOnly();
                // Each filled slot gets the same category text, txt_recent_scans.
                sCategories[i] = sCategory;
            }
            m_ListClothSnapSets.add(new ClothSnapSet(sIds, sPrices, sTypes, sColors, sImages,
                    bWebOnly, sCategories));
        }
        // The adapter is notified only after the whole list is rebuilt.
        m_ClothSnapAdapter.notifyDataSetChanged();
    }
}
