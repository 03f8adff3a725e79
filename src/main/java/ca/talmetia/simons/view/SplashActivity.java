package ca.talmetia.simons.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import ca.talmetia.simons.R;
import ca.talmetia.simons.model.webviews.WebViewRequestsFactory;

/**
 * Shows the splash layout for SPLASH_DISPLAY_LENGTH ms, then either opens HomeActivity or shows an
 * offline dialog whose OK button closes this activity.
 */
public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds for postDelayed; 1000 gives one second of splash.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1000;

    /**
     * Runs the delayed start; what it still holds is dropped when the splash is destroyed.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo mobileNetwork =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Connectivity counts if Wi-Fi or mobile is available and connected or still connecting.
        // The null checks are needed because getNetworkInfo returns null for a network type the
        // device lacks.
        final boolean bInternetAvailable = (wifiNetwork != null
                && wifiNetwork.isAvailable()
                && wifiNetwork.isConnectedOrConnecting())
                || (mobileNetwork != null
                && mobileNetwork.isAvailable()
                && mobileNetwork.isConnectedOrConnecting());

        // Connectivity is checked once, before the delay. The runnable uses that captured result,
        // so a change during the delay is not seen. A splash left during the delay, by back, opens
        // nothing: onDestroy drops the runnable.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (bInternetAvailable) {
                    // The factory is set up only on the online path, before loadTokenAndStart
                    // reads tokens from it.
                    WebViewRequestsFactory.getInstance().initWithContext(getApplicationContext());

                    loadTokenAndStart();
                } else {
                    // The dialog is built on the activity, not the application context, because a
                    // dialog needs an activity window to show in.
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            SplashActivity.this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle(R.string.txt_internet_error_title);

                    // Setting Dialog Message
                    alertDialog
                            .setMessage(getString(R.string.txt_internet_error_message));

                    // Setting Icon to Dialog
                    alertDialog.setIcon(R.drawable.ic_simons);

                    // Setting OK Button
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // When offline, this is the only way out of the splash screen.
                                    SplashActivity.this.finish();
                                }
                            });

                    // Showing Alert Message
                    alertDialog.show();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Loads stored tokens, decides whether login is needed, starts HomeActivity and finishes the
     * splash.
     */
    private void loadTokenAndStart() {


        WebViewRequestsFactory requestFactoryInstance = WebViewRequestsFactory.getInstance();
        requestFactoryInstance.loadTokens(getApplicationContext());

        // TextUtils.isEmpty treats null as empty, so a missing or empty access token both mean
        // login is needed.
        boolean bNeedsLogin = TextUtils.isEmpty(requestFactoryInstance.getAccessToken());

        Intent mainIntent = new Intent(SplashActivity.this, HomeActivity.class);

        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // HomeActivity receives the login decision under the "go_to_login" extra.
        mainIntent.putExtra("go_to_login", bNeedsLogin);
        // A URL this splash was opened with, such as a tapped notification's, goes on to HomeActivity.
        mainIntent.putExtra(HomeActivity.EXTRA_GOTO_URL, getIntent().getStringExtra(HomeActivity.EXTRA_GOTO_URL));

        // This is set before startActivity, so the flag is already true when HomeActivity starts.
        HomeActivity.isReady = true;

        startActivity(mainIntent);
        // Finishing removes the splash from the back stack.
        finish();
    }
}
