/*
 * Opens the page named by the launching intent's "url" extra in a WebView with JavaScript turned
 * on. When the application supplies an analytics tracker, it also records one screen view. The
 * inner client keeps every followed link and redirect inside the same WebView.
 */
package com.alletec.frotasoft;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.Tracker;

public class PublicityViewer extends Activity {


    private Tracker analyticsTracker;

    public class PublicityWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load the link itself, so the user never leaves
            // this activity for another app.
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicity_viewer);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        // The tracker may be null, so the screen view below is sent only when the application
        // returns one.
        analyticsTracker = application.getTracker();

        // The page address arrives only through this extra and is loaded as given, with no check
        // before loadUrl.
        String url = getIntent().getStringExtra("url");

        if (analyticsTracker != null) {
            analyticsTracker.setScreenName("WebView Ad");
            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

        WebView webView = (WebView) findViewById(R.id.webViewPublicity);
        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new PublicityWebViewClient());

        // Load the requested URL
        webView.loadUrl(url);

    }


}
