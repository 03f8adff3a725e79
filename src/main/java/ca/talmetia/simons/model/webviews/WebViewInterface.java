package ca.talmetia.simons.model.webviews;

import android.webkit.JavascriptInterface;

import ca.talmetia.simons.controller.WebViewController;

/**
 * The JavaScript bridge of the app's WebView: the web pages call these methods, which hand on to
 * the WebViewController. They run on the WebView's bridge thread; the controller posts its UI work
 * to the UI thread.
 */
public class WebViewInterface {

    private WebViewController m_WebViewController;

    public WebViewInterface(WebViewController p_WebViewController) {

        m_WebViewController = p_WebViewController;
    }

    /**
     * Called by the login page when the user has signed in: keeps the tokens, so the next start
     * skips the login page. The page then calls goToDashboard or goToWizard.
     */
    @JavascriptInterface
    public void onLoginSucceeded(String p_sAccessToken, String p_sRefreshToken) {

        WebViewRequestsFactory.getInstance().saveTokens(p_sAccessToken, p_sRefreshToken);
    }

    @JavascriptInterface
    public void goToLogin() {

        m_WebViewController.goToLogin();
    }

    @JavascriptInterface
    public void logoutThenGoToLogin() {

        m_WebViewController.logoutThenGoToLogin();
    }

    @JavascriptInterface
    public void goToDashboard(boolean p_bShowPopup, String p_sName) {

        m_WebViewController.goToDashboard(p_bShowPopup, p_sName);
    }

    @JavascriptInterface
    public void goToWizard() {

        m_WebViewController.goToWizard();
    }

    @JavascriptInterface
    public void goToWideEyes() {

        m_WebViewController.goToWideEyes();
    }

    @JavascriptInterface
    public void requestRedirect(String p_sUrl) {

        m_WebViewController.requestRedirect(p_sUrl);
    }

    @JavascriptInterface
    public void displayErrorDialog(String p_sErrorCode, String p_sUrl) {

        m_WebViewController.displayErrorDialog(p_sErrorCode, p_sUrl);
    }
}
