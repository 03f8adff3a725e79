/*
 * Sits between the web pages and the home screen: it parses JSON strings fetched through the
 * shared WebViewRequestsFactory singleton into dashboard, notification, loyalty, product and user
 * data, and hands the results to HomeActivity. Each method that changes the screen wraps that work
 * in a Runnable passed to runOnUiThread, so views change only on the UI thread whichever thread
 * calls in. One cached User field is shared by onAssignUser, goToWideEyes, syncDashboardDisplay
 * and logoutThenGoToLogin. The lookbook part of the dashboard uses that user, so onAssignUser must
 * have loaded it first. The page getters at the end only forward to the factory.
 */
package ca.talmetia.simons.controller;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import ca.talmetia.simons.R;
import ca.talmetia.simons.model.User;
import ca.talmetia.simons.model.webviews.WebViewInterface;
import ca.talmetia.simons.model.webviews.WebViewRequestsFactory;
import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SetsViews.DashboardGroup;
import ca.talmetia.simons.view.SetsViews.ScrollSets;
import ca.talmetia.simons.view.SetsViews.ScrollSetsItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the hosting activity and context for its whole life; every navigation and display update
 * below goes through mParentActivity.
 */
public class WebViewController {

    public HomeActivity     mParentActivity;
    private WebViewInterface mWebViewInterface;
    private Context mContext;

    /**
     * Cached user parsed from the user-info response. Null means not loaded yet, logged out, or
     * the last parse failed, and onAssignUser fetches again only while it is null.
     */
    private User g_User = null;

    public final static String TAG = WebViewController.class.getSimpleName();

    // CONSTRUCTOR ////////////////////////////////////////////////////////////

    public WebViewController(HomeActivity p_ParentActivity, Context p_Context) {

        mContext = p_Context;
        mParentActivity = p_ParentActivity;

        // Built with this controller and returned by getWebViewInterface; the next step also
        // registers this same controller with the factory singleton, so both paths reach one
        // instance.
        mWebViewInterface       = new WebViewInterface(WebViewController.this);

        //assign to the factory the current controller
        WebViewRequestsFactory.getInstance().setWebController(WebViewController.this);

    }

    // WEBVIEW COMMUNICATION //////////////////////////////////////////////////

    /**
     * goToLogin
     * Redirect the user to the login activity
     */
    public void goToLogin(){
        // onLogin changes activity views, so it is posted to the UI thread; runOnUiThread runs it
        // at once when already there.
        final Runnable  gotoLogin       = new Runnable() {
            @Override
            public void run() {
                mParentActivity.onLogin();
            }
        };

        mParentActivity.runOnUiThread(gotoLogin);
    }

    /**
     * Order matters. The factory logout runs first on the calling thread, and the cached user is
     * dropped so the next onAssignUser fetches it again. Only then does the UI thread tear down
     * the session with onLogout and show login.
     */
    public void logoutThenGoToLogin() {
        //Logout user after web pages have detected it
        WebViewRequestsFactory.getInstance().onLogout(mContext);

        //reset the stored user
        g_User = null;

        final Runnable  logoutThenGotoLogin       = new Runnable() {
            @Override
            public void run() {
                //Actually move to login activity
                mParentActivity.onLogout();
                mParentActivity.onLogin();
            }
        };

        mParentActivity.runOnUiThread(logoutThenGotoLogin);
    }

    /**
     * goToDashboard
     * Redirect the user to the dashboard activity
     */
    public void goToDashboard(boolean p_bShowPopup, String p_sName){

        //Verify if we have a remembered gotoURL
        final String    sNotif      = mParentActivity.loadNotifications();
        // A non-empty saved notification URL takes priority over the dashboard. The app opens that
        // page directly, made absolute with getUrlWithBase, and turns on the top and footer menus
        // itself because onHome is skipped on this path.
        if ( !sNotif.isEmpty() ){
            final Runnable  gotoSavedUrl    = new Runnable() {
                @Override
                public void run() {
                    //Go to dashboard
                    mParentActivity.enableTopMenu();
                    mParentActivity.gAppFooterMenu.setVisibility(View.VISIBLE);
                    //move to the saved url
                    mParentActivity.onRequestURL(getUrlWithBase(sNotif));
                    //remove splash from view
                    mParentActivity.gSplashLayout.setVisibility(View.GONE);
                    mParentActivity.gMainLayout.setVisibility(View.VISIBLE);
                }
            };

            mParentActivity.runOnUiThread(gotoSavedUrl);
        }
        else {
            final String sName = p_sName;
            // With the popup, timing counts from when the runnable runs: popup at 0 ms, home at
            // 1000 ms, popup closed at 3000 ms, so home loads behind the popup for about two
            // seconds.
            if ( p_bShowPopup ){
                final Runnable showPositiveFeedbackRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mParentActivity.showPreferencePopup(sName);

                        // Created inside the UI-thread runnable, so the Handler binds to the main
                        // looper and onHome also runs on the UI thread.
                        Handler handler = new Handler();
                        //After 1 sec redirect to the home page
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mParentActivity.onHome();
                            }
                        }, 1000);
                        //After 3sec make popup disapeared
                        Timer t = new Timer();
                        // Unlike the Handler above, a Timer runs its task on its own background
                        // thread, not the UI thread.
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mParentActivity.closePreferencePopup();
                            }
                        },
                        3000);
                    }
                };
                mParentActivity.runOnUiThread(showPositiveFeedbackRunnable);
            }
            else {
                // Plain path: home, then hide the splash. Unlike the saved-URL path, it does not
                // enable the menus here.
                final Runnable gotoDashboardRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //Go to dashboard
                        mParentActivity.onHome();
                        //remove splash from view
                        mParentActivity.gSplashLayout.setVisibility(View.GONE);
                        mParentActivity.gMainLayout.setVisibility(View.VISIBLE);
                    }
                };

                mParentActivity.runOnUiThread(gotoDashboardRunnable);
            }
        }
    }

    /**
     * goToWizard
     * Redirect the user to the wizard
     */
    public void goToWizard(){
        // Only the activity switch is posted to the UI thread; nothing is parsed or cached.
        final Runnable      gotoWizard  = new Runnable() {
            @Override
            public void run() {
                mParentActivity.onWizard();
            }
        };

        mParentActivity.runOnUiThread(gotoWizard);
    }

    /**
     * goToWideEyes
     * Redirect the user to the model activity
     */
    public void goToWideEyes(){

        // A start on a remembered URL skips home, which loads the user; it is loaded here then.
        onAssignUser();

        //Disable wide eyes instructions for the current user
        getUser().disableWideEyesInstructions();

        // By this point onAssignUser has run and the user's instructions flag has been turned off,
        // so the model screen opens with that state.
        final Runnable gotoModel  = new Runnable() {
            @Override
            public void run() {
                mParentActivity.onModel();
            }
        };

        mParentActivity.runOnUiThread(gotoModel);
    }


    /**
     * Builds one list from two sources: product groups from the dashboard info, then lookbook
     * groups from the lookbook info, added after them in that order. The finished list is always
     * sent to updateDashboardDisplay, even when empty; for example, two empty fetches give an
     * empty dashboard.
     */
    public void syncDashboardDisplay(){

        String sDashboardInfo = WebViewRequestsFactory.getInstance().fetchDashboardInfo();
        final ArrayList<DashboardGroup> listDashboardGroup = new ArrayList<DashboardGroup>();

        // Expected shape: data.groups maps each group name to an array of sets, and each set is an
        // array of item objects. A parse error keeps the groups already added but drops the group
        // in progress and all later ones.
        if ( !sDashboardInfo.isEmpty() ){

            try {

                JSONObject jObjectResponse = new JSONObject(sDashboardInfo);
                JSONObject jObjectData = jObjectResponse.getJSONObject("data");

                JSONObject jObjectGroups = jObjectData.getJSONObject("groups");
                Iterator<String> sGroupKeys = jObjectGroups.keys();
                while ( sGroupKeys.hasNext() ){

                    String sGroupName = sGroupKeys.next();
                    ArrayList<ScrollSets> listScrollSets = new ArrayList<ScrollSets>();

                    JSONArray currentGroup = jObjectGroups.getJSONArray(sGroupName);
                    for ( int i = 0; i < currentGroup.length(); i++ ){
                        JSONArray currentSet = currentGroup.getJSONArray(i);
                        // Each set holds up to three items in one row. For a set of two items, the
                        // third slot stays null.
                        ScrollSetsItem[] arrayScrollSetItem = new ScrollSetsItem[3];
                        for ( int j = 0; j < currentSet.length(); j++ ){

                            JSONObject jItem = currentSet.getJSONObject(j);

                            String sBrandName = "";
                            // A JSON null brand leaves the brand name empty.
                            if ( !jItem.isNull("brand") ){
                                sBrandName = jItem.getJSONObject("brand").getString("name");
                            }

                            String sImageURL = "http:" + jItem.getString("defaultImageURL");
                            arrayScrollSetItem[j] = new ScrollSetsItem(mParentActivity.getApplicationContext(),
                                    jItem.getString("id"),
                                    "",
                                    sBrandName,
                                    jItem.getString("price"),
                                    jItem.getString("salePrice"),
                                    jItem.getString("startingPrice"),
                                    jItem.getString("startingSalePrice"),
                                    jItem.getString("numOfColors"),
                                    jItem.getString("defaultImageURL"),
                                    sImageURL,
                                    jItem.getBoolean("webOnly"));
                        }

                        listScrollSets.add(new ScrollSets(arrayScrollSetItem));
                    }

                    listDashboardGroup.add(new DashboardGroup(sGroupName, listScrollSets));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String sLookbookInfo = WebViewRequestsFactory.getInstance().fetchLookbookInfo();

        if ( !sLookbookInfo.isEmpty() ) {

            try {
                JSONObject jObjectResponseLook = new JSONObject(sLookbookInfo);

                if ( jObjectResponseLook.getString("data") != null ) {

                    JSONObject jObjectDataLook = new JSONObject(jObjectResponseLook.getString("data"));
                    JSONObject jObjectGroup = null;

                    // The lookbook needs a loaded user. With no cached user, jObjectGroup stays
                    // null and no lookbook groups are added. A gender universe of m or male
                    // selects the men branch; anything else selects women.
                    User user = getUser();
                    if (user != null) {
                        if (user.getGenderUniverse().equals("m") || user.getGenderUniverse().equals("male")) {
                            jObjectGroup = jObjectDataLook.getJSONObject("men");
                        } else {
                            jObjectGroup = jObjectDataLook.getJSONObject("women");
                        }
                    }

                    if (jObjectGroup != null) {

                        Iterator<String> sGroupKeys = jObjectGroup.keys();
                        while (sGroupKeys.hasNext()) {

                            String sGroupName = sGroupKeys.next();
                            ArrayList<ScrollSets> listScrollSets = new ArrayList<ScrollSets>();

                            JSONObject currentGroup = jObjectGroup.getJSONObject(sGroupName);
                            // For each group, the user's universes are tried in list order, and
                            // for each one the group's keys are scanned. The first universe that
                            // exists as a key yields the group's single set, then the labelled
                            // break ends the search. Example: universes [04, 05] and keys {05, 04}
                            // pick 04. With no match, the group is still added with an empty set
                            // list.
                            List<String> userUniverses = user.getListUniverses();
                            //keep the first user universe, in preference order, found in the group
                            bestUniverseLoop:
                            for (int i = 0; i < userUniverses.size(); i++) {

                                String sBestUniverse = userUniverses.get(i);
                                String sUniverse;

                                Iterator<String> sSetKeys = currentGroup.keys();
                                while (sSetKeys.hasNext()) {
                                    sUniverse = sSetKeys.next();
                                    if (sBestUniverse.equals(sUniverse) ) {

                                        JSONObject currentItem = currentGroup.getJSONObject(sUniverse);
                                        // One-item set. If the entry's picture is a JSON null, the
                                        // slot stays null but the set is still added.
                                        ScrollSetsItem[] arrayScrollSetItem = new ScrollSetsItem[1];

                                        if (!currentItem.isNull("picture")) {
                                            arrayScrollSetItem[0] = new ScrollSetsItem(mParentActivity.getApplicationContext(),
                                                    "", //ItemId
                                                    "", //finalSku
                                                    "", //brand
                                                    "", //price
                                                    "", //salePrice
                                                    "", //startingPrice
                                                    "", //startingSalePrice
                                                    "", //numOfColors
                                                    currentItem.getString("link"),
                                                    currentItem.getString("picture").contains("http") ? currentItem.getString("picture") : "http:" + currentItem.getString("picture"),
                                                    false //webOnly
                                            );

                                        }
                                        listScrollSets.add(new ScrollSets(arrayScrollSetItem));
                                        break bestUniverseLoop;

                                    }
                                }

                            }

                            listDashboardGroup.add(new DashboardGroup(sGroupName, listScrollSets));

                        }
                    }
                }
            } catch (
                    JSONException e
                    ) {
                e.printStackTrace();
            }
        }

        // Captures the final list, which is no longer changed after this point, and hands it to
        // the UI thread.
        final Runnable updateDashboardDisplay = new Runnable() {
            @Override
            public void run() {
                mParentActivity.updateDashboardDisplay(listDashboardGroup);
            }
        };

        mParentActivity.runOnUiThread(updateDashboardDisplay);
    }

    /**
     * Message and action default to empty. An empty response, a JSON null data value or a parse
     * error all leave them that way, and the bar is updated regardless.
     */
    public void syncNotificationBar(){

        String  sNotif          = "";
        String  sUrl            = "";
        String  sNotifInfos     = getHomeNotification();

        try {

            if ( !sNotifInfos.isEmpty() ) {

                JSONObject jObjectResponse = new JSONObject(sNotifInfos);
                JSONObject jObjectData = null;
                // The org.json NULL sentinel equals null, so this tests for a JSON null data
                // value. A missing data key throws instead and ends in the catch.
                if (!jObjectResponse.get("data").equals(null)) {
                    jObjectData = jObjectResponse.getJSONObject("data");
                }

                if (jObjectData != null) {
                    sNotif = jObjectData.getString("message");
                    sUrl = jObjectData.getString("action");
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        final String    sNotifFinal = sNotif;
        // An empty action becomes null rather than a base-prefixed URL: action "" gives null,
        // while a path gets the base from the factory.
        final String    sUrlFinal   = !TextUtils.isEmpty(sUrl) ? getUrlWithBase(sUrl) : null;
        final Runnable  updateNotif = new Runnable() {
            @Override
            public void run() {
                mParentActivity.updateNotificationBar(sNotifFinal, sUrlFinal);
            }
        };

        mParentActivity.runOnUiThread(updateNotif);

    }

    /**
     * Called from onAssignUser and syncCartWhishlistCount with the counts read from countItems; it
     * only posts the number to the UI thread.
     */
    public void syncCountCart(final int p_nNbItems){
        final Runnable      updateCartCount   = new Runnable() {
            @Override
            public void run() {
                mParentActivity.updateCartCount(p_nNbItems);
            }
        };

        mParentActivity.runOnUiThread(updateCartCount);
    }

    public void syncCountWishlist(final int p_nNbItems){
        final Runnable      updateWishlistCount   = new Runnable() {
            @Override
            public void run() {
                mParentActivity.updateWishlistCount(p_nNbItems);
            }
        };

        mParentActivity.runOnUiThread(updateWishlistCount);
    }

    public void syncLoyaltyBar(){

        String  sLoyaltyInfo    = WebViewRequestsFactory.getInstance().fetchLoyaltyInfo();
        int     nLevelParse     = 0;
        int     nPointsParse    = 0;

        try {

            // An empty or malformed response throws here, so the bar is updated with level 0 and 0
            // points. A failure on the points key after the tier was read keeps that tier.
            JSONObject jObjectLoyalty = new JSONObject(sLoyaltyInfo).getJSONObject("data");

            nLevelParse    = jObjectLoyalty.getInt("loyaltyTier");
            nPointsParse   = jObjectLoyalty.getInt("loyaltyPointsBalance");

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        //required final to Runnable
        final int   nLevelFinal     = nLevelParse;
        final int   nPointsFinal    = nPointsParse;

        //update the top menu
        final Runnable      updateLoyaltyBar  = new Runnable() {
            @Override
            public void run() {
                mParentActivity.updateLoyaltyBar(nLevelFinal, nPointsFinal);
            }
        };

        mParentActivity.runOnUiThread(updateLoyaltyBar);

    }

    /**
     * The scanned code p_sId is sent to the factory and stored as the item's first field. The
     * product id from the response is stored second and opens the product page. p_bDisplayOnly
     * goes to addScanItem and, on failure, selects removing the recent scan instead of the error
     * bar.
     */
    public void requestProductByBarcode(final String p_sId, final boolean p_bRedirectToProduct, final boolean p_bDisplayOnly){

        String          sItemId = "";
        boolean         bItemAvailable = false;
        final String    sProductFetched = WebViewRequestsFactory.getInstance().fetchProductByBarcode(p_sId);
        ScrollSetsItem  scanItem        = null;

            try {
                if (!sProductFetched.isEmpty()) {
                    JSONObject jObjectResponse = new JSONObject(sProductFetched);
                    JSONObject jObjectData = jObjectResponse.getJSONObject("data");

                    sItemId = jObjectData.getString("id");
                    //Read the availability from the product object
                    bItemAvailable = jObjectData.getBoolean("available");
                    JSONObject jObjectBrand = jObjectData.getJSONObject("brand");
                    JSONArray jArrayImageName = jObjectData.getJSONArray("picturesName");

                    scanItem = new ScrollSetsItem(mContext,
                            p_sId,
                            sItemId,
                            jObjectBrand.getString("name"),
                            jObjectData.getString("price"),
                            jObjectData.getString("salePrice"),
                            jObjectData.getString("startingPrice"),
                            jObjectData.getString("startingSalePrice"),
                            "0", //numOfColors
                            "",
                            "http:" + jObjectData.getString("pictureBaseURL") + "/" + jArrayImageName.getString(0)
                            , false
                    );

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        final String    sItemIdFinal = sItemId;
        final boolean   bItemAvailableFinal = bItemAvailable;
        final ScrollSetsItem scanItemFinal = scanItem;
        // Success needs both an id and a built item, so a parse error after the id was read still
        // counts as a failure.
        if ( !sItemIdFinal.isEmpty() && scanItemFinal != null ) {
            final Runnable scanResult = new Runnable() {
                @Override
                public void run() {
                    // Unavailable products are not added to the scan list, but they still open the
                    // product page when a redirect was requested.
                    if (bItemAvailableFinal) {
                        mParentActivity.addScanItem(scanItemFinal, p_bRedirectToProduct, p_bDisplayOnly);
                    }
                    if (p_bRedirectToProduct) {
                        mParentActivity.onProduct(sItemIdFinal);
                    }
                }
            };

            mParentActivity.runOnUiThread(scanResult);
        }
        else {
            // A display-only failure quietly removes that code from recent scans; an interactive
            // failure shows the not-found message instead.
            if ( p_bDisplayOnly ) {
                final Runnable removeItem = new Runnable() {
                    @Override
                    public void run() {
                        mParentActivity.removeInvalidRecentScanItem(p_sId);
                    }
                };
                mParentActivity.runOnUiThread(removeItem);
            }
            else {
                final Runnable scanFailed = new Runnable() {
                    @Override
                    public void run() {
                        mParentActivity.displayErrorBar(mParentActivity.getResources().getString(R.string.txt_sku_not_found));
                    }
                };

                mParentActivity.runOnUiThread(scanFailed);
            }
        }

    }

    /**
     * Loads only while no user is cached, so repeated calls cost one fetch until logout or a
     * failed parse clears the cache. As a side effect, the cart and wishlist counts are pushed to
     * the UI before the User is built.
     */
    public void onAssignUser(){

        if ( g_User == null ){

            String sUserInfo = getUserInfo();

            try {

                if ( !sUserInfo.isEmpty() ) {

                    JSONObject jObjectResponse              = new JSONObject(sUserInfo);
                    JSONObject jObjectUser                  = jObjectResponse.getJSONObject("data");
                    JSONObject JObjectCount                 = jObjectUser.getJSONObject("countItems");
                    JSONObject jObjectPreferences           = jObjectUser.getJSONObject("dashboard_preferences");
                    JSONObject JObjectSettings              = jObjectUser.getJSONObject("settings");
                    // A JSON null universe reads back from getString as the text null, which the
                    // next check catches.
                    String sUniverseList                    = jObjectPreferences.getString("universe");

                    //encountered a problem where a user didnt have any universe values
                    //assign him a default value
                    if ( sUniverseList.equals("null") ){

                        //default for a guy
                        if ("m".equals(jObjectPreferences.get("gender"))){
                            // Fallback lists follow the preference gender. Order matters because
                            // syncDashboardDisplay picks the first universe found in each lookbook
                            // group.
                            sUniverseList = "['05','04','04bh','06']";
                        }
                        //default for a girl
                        else if ("f".equals(jObjectPreferences.get("gender"))){
                            sUniverseList = "['01','03','02','07']";
                        }
                        else {
                            // Any other gender gets no universes, so every lookbook group later
                            // ends up with an empty set list.
                            sUniverseList = "[]";
                            Log.e(TAG, "onAssignUser: no universe defined for this user");
                        }

                    }

                    // The fallback strings use single quotes, which the org.json tokenizer accepts
                    // when parsing.
                    JSONArray               jArrayUniverses        = new JSONArray(sUniverseList);

                    List<String>            listUniverses       = new ArrayList<>();
                    for (int i = 0; i < jArrayUniverses.length(); i++){
                        listUniverses.add(jArrayUniverses.getString(i));
                    }

                    syncCountCart( JObjectCount.getInt("bag") );
                    syncCountWishlist( JObjectCount.getInt("wishlist") );

                    // Missing optional keys get defaults: empty strings, false flags, preference
                    // gender f, and wide-eyes instructions on. countItems, dashboard_preferences
                    // and settings are required and throw when absent.
                    g_User = new User(
                            jObjectUser.has("firstName") ? jObjectUser.getString("firstName") : "",
                            jObjectUser.has("lastName") ? jObjectUser.getString("lastName") : "",
                            jObjectUser.has("email") ? jObjectUser.getString("email") : "",
                            jObjectUser.has("language") ? jObjectUser.getString("language") : "",
                            jObjectUser.has("title") ? jObjectUser.getString("title") : "",
                            jObjectUser.has("isLoyaltyMember") ? jObjectUser.getBoolean("isLoyaltyMember") : false,
                            jObjectUser.has("gender") ? jObjectUser.getString("gender") : "",
                            listUniverses,
                            jObjectPreferences.has("gender") ? jObjectPreferences.getString("gender") : "f",
                            jObjectUser.has("purchasedHomeProducts") ? jObjectUser.getBoolean("purchasedHomeProducts"): false,
                            JObjectSettings.has("wide_eyes_instructions") ? JObjectSettings.getBoolean("wide_eyes_instructions") : true);
                }
                else {
                    g_User = null;
                }
            }
            catch (JSONException e) {
                // On any parse error the cache stays null, so the next call fetches again; counts
                // already pushed stay on screen.
                e.printStackTrace();
                g_User = null;
            }
        }
    }

    /**
     * Unlike onAssignUser, this fetches user info on every call and only refreshes the two counts,
     * leaving the cached user untouched.
     */
    public void syncCartWhishlistCount(){

        String  sUserInfo = getUserInfo();

        try {

            if ( !sUserInfo.isEmpty() ) {

                JSONObject jObjectResponse              = new JSONObject(sUserInfo);
                JSONObject jObjectUser                  = jObjectResponse.getJSONObject("data");
                JSONObject JObjectCount                 = jObjectUser.getJSONObject("countItems");

                syncCountCart( JObjectCount.getInt("bag") );
                syncCountWishlist( JObjectCount.getInt("wishlist") );

            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the URL as given; callers must pass a URL the activity can load, since no base is
     * added here.
     */
    public void requestRedirect(final String p_sUrl){
        final Runnable      goToRequestURL   = new Runnable() {
            @Override
            public void run() {
                mParentActivity.onRequestURL(p_sUrl);
            }
        };

        mParentActivity.runOnUiThread(goToRequestURL);
    }

    public void displayErrorDialog( final String p_sErrorCode, final String p_sUrl ){

        final Runnable      showRequestErrorDialog  = new Runnable() {
            @Override
            public void run() {
                // Both the error code and the failing URL go to the activity's dialog, so it can
                // show the error against that page.
                mParentActivity.onDisplayRequestErrorDialog(p_sErrorCode, p_sUrl);
            }
            };

        mParentActivity.runOnUiThread(showRequestErrorDialog);

    }


    /**
     * Replaces the whole cache file with the given string. The file lives in the app cache
     * directory, which the system may clear, and loadScanItems then returns an empty string.
     */
    public void saveScanItems(Context p_Context, String p_sScannedItems){
        File fSave = new File(p_Context.getCacheDir(), "MySimonsScanned");

        BufferedWriter buffWriter = null;
        try {
            buffWriter = new BufferedWriter(new FileWriter(fSave), 1024);
            buffWriter.write(p_sScannedItems);
            buffWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String loadScanItems(Context p_Context){

        String sResult = "";
        File fLoad = new File(p_Context.getCacheDir(), "MySimonsScanned");

        // No file yet means no saved scans, so an empty string is returned.
        if ( !fLoad.exists() ){
            return sResult;
        }

        try (InputStreamReader inputReader = new InputStreamReader( new FileInputStream(fLoad) );
             BufferedReader buffReader = new BufferedReader(inputReader)) {

            StringBuilder sTxtBuild = new StringBuilder();

            String sLine = "";
            // readLine drops line breaks and they are not added back, so lines a and b load as ab.
            while ((sLine = buffReader.readLine()) != null) {
                sTxtBuild.append(sLine);
            }
            sResult = sTxtBuild.toString();

        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return sResult;
    }

    // GETTERS AND SETTERS ////////////////////////////////////////////////////

    public WebViewInterface getWebViewInterface() {
        return mWebViewInterface;
    }

    /**
     * Null until onAssignUser has succeeded, and again after logout.
     */
    public User getUser() {
        return g_User;
    }

    /**
     * Fetches fresh on each call; onAssignUser and syncCartWhishlistCount both parse its data
     * object.
     */
    private String getUserInfo(){
        return WebViewRequestsFactory.getInstance().fetchUserInfo();
    }

    public String getWideEyes(){
        return WebViewRequestsFactory.getInstance().fetchWideEyesPage();
    }

    public String getTokenStatus(){
        return WebViewRequestsFactory.getInstance().verifyTokenStatus();
    }

    public String getHomeNotification(){
        return WebViewRequestsFactory.getInstance().fetchHomeNotification();
    }

    /**
     * Turns notification actions and saved paths into full URLs through the factory before they
     * are opened.
     */
    public String getUrlWithBase(String p_sUrl){
        return WebViewRequestsFactory.getInstance().RequestBaseUrl(p_sUrl);
    }

    // REST //////////////////////////////////////////////////////////////////

    public String getPageLogin(){
        // This getter and the ones below only forward to the factory singleton and add no logic of
        // their own.
        return WebViewRequestsFactory.getInstance().RequestLoginPage();
    }

    public String getPageWizard(){
        return WebViewRequestsFactory.getInstance().RequestWizardPage();
    }

    public String getPageShop(){
        return WebViewRequestsFactory.getInstance().RequestShopPage();
    }
    /**
     * Calls RequestWhishlistPage, a different factory method from the RequestWishlistPage used by
     * getPageWishlist below.
     */
    public String getPageWhishlist(){
        return WebViewRequestsFactory.getInstance().RequestWhishlistPage();
    }

    public String getPageCart(){
        return WebViewRequestsFactory.getInstance().RequestCartPage();
    }

    public String getPageSearch(String p_sKeywords){
        return WebViewRequestsFactory.getInstance().RequestSearchPage(p_sKeywords);
    }

    public String getPageAccount(){
        return WebViewRequestsFactory.getInstance().RequestAccountPage();
    }

    public String getPageWardrobe(){
        return WebViewRequestsFactory.getInstance().RequestWardrobePage();
    }

    public String getPageOrders(){
        return WebViewRequestsFactory.getInstance().RequestOrdersPage();
    }

    public String getPagePreferences(){
        return WebViewRequestsFactory.getInstance().RequestPreferencePage();
    }

    public String getPageNearStores(){
        return WebViewRequestsFactory.getInstance().RequestNearStoresPage();
    }

    public String getPagePolitics(){
        return WebViewRequestsFactory.getInstance().RequestPoliticsPage();
    }

    public String getPageTermsAndCondition(){
        return WebViewRequestsFactory.getInstance().RequestTermsAndConditionsPage();
    }

    /**
     * Same forwarding pattern, written on one line.
     */
    public String getPageLoyalty() {return WebViewRequestsFactory.getInstance().RequestLoyaltyPage();}

    public String getPageProduct(String p_sItemId) {return WebViewRequestsFactory.getInstance().RequestProductPage(p_sItemId);}

    public String getPageMyCard() {return WebViewRequestsFactory.getInstance().RequestMyCardPage();}

    public String getPageGiftCard() {return WebViewRequestsFactory.getInstance().RequestGiftCardPage();}

    public String getPageWishlist() {return WebViewRequestsFactory.getInstance().RequestWishlistPage();}

    public String getPageDirectory() {return WebViewRequestsFactory.getInstance().RequestDirectoryPage();}

    public String getPageLocate() {return WebViewRequestsFactory.getInstance().RequestLocatePage();}

    public String getPageService() {return WebViewRequestsFactory.getInstance().RequestServicePage();}

    public String getPageMediaSimons() {return WebViewRequestsFactory.getInstance().RequestMediaSimonsPage();}

    public String getPageMediaFacebook() {return WebViewRequestsFactory.getInstance().RequestMediaFacebookPage();}

    public String getPageMediaInsta1() {return WebViewRequestsFactory.getInstance().RequestMediaInsta1Page();}

    public String getPageMediaInsta2() {return WebViewRequestsFactory.getInstance().RequestMediaInsta2Page();}

    public String getPageMediaTwitter() {return WebViewRequestsFactory.getInstance().RequestMediaTwitterPage();}

    public String getPageMediaPinterest() {return WebViewRequestsFactory.getInstance().RequestMediaPinterestPage();}

    public String getPageMediaYoutube() {return WebViewRequestsFactory.getInstance().RequestMediaYoutubePage();}

    /**
     * The wide-eyes info page and the wide-eyes page itself are separate factory requests.
     */
    public String getPageWideEyesInfos(){
        return WebViewRequestsFactory.getInstance().RequestWideEyesInfosPage();
    }

    public String getPageWideEyes(){
        return WebViewRequestsFactory.getInstance().RequestWideEyesPage();
    }

}
