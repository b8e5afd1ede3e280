/*
 * Shows an external web page inside the app's drawer-based activity frame. onCreate reads the URL
 * and headline from the Intent extras. It configures the WebView for JavaScript, DOM storage and
 * pinch zoom without on-screen buttons, loads the URL, sets the headline, and logs a Mint
 * breadcrumb and a tracking screen. The two getter overrides name this screen's layout and drawer
 * ids for CustomActionBarActivity.
 */
package de.jaldezo.kochrezepte;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.splunk.mint.Mint;

public class ActWebView extends CustomActionBarActivity {

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // On devices below API 17 the screen is forced back to portrait after every configuration
        // change as well as at creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same portrait lock as in onConfigurationChanged, applied at start so the first layout is
        // already portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Mint.leaveBreadcrumb("ActWebView");

        Intent intent = getIntent();
        String _url = intent.getStringExtra("URL");
        String _headline = intent.getStringExtra("Headline");

        WebView wv2 = (WebView) findViewById(R.id.webviewExternal);

        WebSettings ws = wv2.getSettings();
        ws.setJavaScriptEnabled(true);

        // ENABLE HTML-5 Local-Storage
        ws.setDomStorageEnabled(true);

        // Together with the wide viewport, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Pinch-zoom gestures stay on while the on-screen zoom buttons are hidden.
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);

        ws.setSupportZoom(true);
        ws.setDefaultTextEncodingName("utf-8");

        wv2.loadUrl(_url);

        TextView txtHeadline = (TextView) findViewById(R.id.webviewHeadline);
        txtHeadline.setText(_headline);

        ((GlobalApplicationState) getApplication()).doTrackingScreen(getResources().getString(R.string.track_web_view));

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.custom_webview;
    }

    @Override
    protected int getDrawerLayoutResourceId() {
        return R.id.drawer_layoutWebview;
    }

}
