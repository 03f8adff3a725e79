package ca.talmetia.simons.model.webviews;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ca.talmetia.simons.R;
import ca.talmetia.simons.controller.WebViewController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds the URLs of the shopping server and makes its requests. The server's base URL is the
 * string resource shop_server_url. Every fetch sends the stored access token and returns the
 * reply text, or "" when the request fails; fetches block, so callers run them off the UI thread.
 * The tokens handed over by the login page are kept in the app's shared preferences.
 */
public class WebViewRequestsFactory {

    public final static String TAG = WebViewRequestsFactory.class.getSimpleName();

    private final static String PREFS_TOKENS      = "tokens";
    private final static String KEY_ACCESS_TOKEN  = "access_token";
    private final static String KEY_REFRESH_TOKEN = "refresh_token";

    private static WebViewRequestsFactory s_Instance = null;

    private Context           m_Context;
    private WebViewController m_WebController;
    private String            m_sBaseUrl = "";
    private String            m_sAccessToken = null;

    private WebViewRequestsFactory() {
    }

    public static synchronized WebViewRequestsFactory getInstance() {

        if (s_Instance == null) {
            s_Instance = new WebViewRequestsFactory();
        }
        return s_Instance;
    }

    /**
     * Keeps the application context and reads the server's base URL, which ends with "/".
     */
    public void initWithContext(Context p_Context) {

        m_Context = p_Context.getApplicationContext();
        m_sBaseUrl = m_Context.getString(R.string.shop_server_url);
    }

    public void setWebController(WebViewController p_WebController) {

        m_WebController = p_WebController;
    }

    // TOKENS /////////////////////////////////////////////////////////////////

    /**
     * Replaces the access token in memory with the stored one; null when none is stored.
     */
    public void loadTokens(Context p_Context) {

        m_sAccessToken = p_Context.getSharedPreferences(PREFS_TOKENS, Context.MODE_PRIVATE)
                .getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Keeps the tokens the login page hands over in storage, and the access token in memory.
     */
    public void saveTokens(String p_sAccessToken, String p_sRefreshToken) {

        m_sAccessToken = p_sAccessToken;
        m_Context.getSharedPreferences(PREFS_TOKENS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCESS_TOKEN, p_sAccessToken)
                .putString(KEY_REFRESH_TOKEN, p_sRefreshToken)
                .commit();
    }

    public String getAccessToken() {

        return m_sAccessToken;
    }

    public void onLogout(Context p_Context) {

        m_sAccessToken = null;
        p_Context.getSharedPreferences(PREFS_TOKENS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    // FETCHES ////////////////////////////////////////////////////////////////

    public String fetchUserInfo() {
        return fetch(RequestBaseUrl("api/user"));
    }

    public String fetchDashboardInfo() {
        return fetch(RequestBaseUrl("api/dashboard"));
    }

    public String fetchLookbookInfo() {
        return fetch(RequestBaseUrl("api/lookbook"));
    }

    public String fetchHomeNotification() {
        return fetch(RequestBaseUrl("api/notification"));
    }

    public String fetchLoyaltyInfo() {
        return fetch(RequestBaseUrl("api/loyalty"));
    }

    public String fetchProductByBarcode(String p_sBarcode) {
        return fetch(RequestBaseUrl("api/product?barcode=" + Uri.encode(p_sBarcode)));
    }

    public String fetchWideEyesPage() {
        return fetch(RequestWideEyesPage());
    }

    public String verifyTokenStatus() {
        return fetch(RequestBaseUrl("api/token"));
    }

    /**
     * GET with the access token. A 401 reply means the token is no longer valid: the controller,
     * when one is set, logs the user out and shows the login page.
     */
    private String fetch(String p_sUrl) {

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(p_sUrl).openConnection();
            if (m_sAccessToken != null && !m_sAccessToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + m_sAccessToken);
            }

            int nCode = connection.getResponseCode();
            if (nCode == HttpURLConnection.HTTP_UNAUTHORIZED && m_WebController != null) {
                m_WebController.logoutThenGoToLogin();
            }
            if (nCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "fetch " + p_sUrl + ": HTTP " + nCode);
                return "";
            }

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead;
            while ((nRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, nRead);
            }
            input.close();
            return output.toString("UTF-8");
        }
        catch (IOException e) {
            Log.w(TAG, "fetch " + p_sUrl + ": " + e);
            return "";
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // PAGES //////////////////////////////////////////////////////////////////

    /**
     * The server's base URL followed by a relative one; a leading "/" is dropped.
     */
    public String RequestBaseUrl(String p_sRelativeUrl) {

        return m_sBaseUrl + (p_sRelativeUrl.startsWith("/") ? p_sRelativeUrl.substring(1) : p_sRelativeUrl);
    }

    public String RequestLoginPage() { return RequestBaseUrl("login"); }

    public String RequestWizardPage() { return RequestBaseUrl("wizard"); }

    public String RequestShopPage() { return RequestBaseUrl("shop"); }

    /**
     * The same page as RequestWishlistPage.
     */
    public String RequestWhishlistPage() { return RequestWishlistPage(); }

    public String RequestWishlistPage() { return RequestBaseUrl("wishlist"); }

    public String RequestCartPage() { return RequestBaseUrl("cart"); }

    public String RequestSearchPage(String p_sKeywords) { return RequestBaseUrl("search?q=" + Uri.encode(p_sKeywords)); }

    public String RequestAccountPage() { return RequestBaseUrl("account"); }

    public String RequestWardrobePage() { return RequestBaseUrl("wardrobe"); }

    public String RequestOrdersPage() { return RequestBaseUrl("orders"); }

    public String RequestPreferencePage() { return RequestBaseUrl("preferences"); }

    public String RequestNearStoresPage() { return RequestBaseUrl("stores"); }

    public String RequestPoliticsPage() { return RequestBaseUrl("policies"); }

    public String RequestTermsAndConditionsPage() { return RequestBaseUrl("terms"); }

    public String RequestLoyaltyPage() { return RequestBaseUrl("loyalty"); }

    public String RequestProductPage(String p_sItemId) { return RequestBaseUrl("product/" + Uri.encode(p_sItemId)); }

    public String RequestMyCardPage() { return RequestBaseUrl("my-card"); }

    public String RequestGiftCardPage() { return RequestBaseUrl("gift-card"); }

    public String RequestDirectoryPage() { return RequestBaseUrl("directory"); }

    public String RequestLocatePage() { return RequestBaseUrl("locate"); }

    public String RequestServicePage() { return RequestBaseUrl("service"); }

    public String RequestMediaSimonsPage() { return RequestBaseUrl("media/own"); }

    public String RequestMediaFacebookPage() { return RequestBaseUrl("media/facebook"); }

    public String RequestMediaInsta1Page() { return RequestBaseUrl("media/instagram-1"); }

    public String RequestMediaInsta2Page() { return RequestBaseUrl("media/instagram-2"); }

    public String RequestMediaTwitterPage() { return RequestBaseUrl("media/twitter"); }

    public String RequestMediaPinterestPage() { return RequestBaseUrl("media/pinterest"); }

    public String RequestMediaYoutubePage() { return RequestBaseUrl("media/youtube"); }

    public String RequestWideEyesInfosPage() { return RequestBaseUrl("wide-eyes/infos"); }

    public String RequestWideEyesPage() { return RequestBaseUrl("wide-eyes"); }
}
