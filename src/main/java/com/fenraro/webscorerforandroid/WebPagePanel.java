package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page. The launching intent supplies the nav bar title, the back button label and
 * the address in the "Title", "BackButton" and "Url" extras.
 */
public class WebPagePanel extends BaseActivity {
    private WebView webView;

    private String title;
    private String backButton;
    private String url;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.webpagepanel);

        final Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        backButton = intent.getStringExtra("BackButton");
        url = intent.getStringExtra("Url");

        this.navBar.setTitle(title);
        // A missing or empty "BackButton" extra falls back to the app name as the back button
        // label.
        if (android.text.TextUtils.isEmpty(backButton))
            this.navBar.setLeftButtonText(getString(R.string.webscorerapp));
        else
            this.navBar.setLeftButtonText(backButton);
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        // This cast requires the base activity's nav bar to be a SpinnerNavBar; any other type
        // throws ClassCastException here.
        SpinnerNavBar titleNavBar = (SpinnerNavBar) navBar;
        titleNavBar.setTitleMenu(this, null);

        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // "WebChromeClient handles interface changes, such as:
        // JavaScript dialogs,favicons, titles, and the progress.
        // If you need to handle these events ... you should
        // set your own you should extend this class and override the
        // relevant methods.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle (WebView view, String title) {
                // The page's own title goes to the window title. The nav bar keeps the title from
                // the intent.
                WebPagePanel.this.getWindow().setTitle(title);
            }
        });

        // "WebViewClient is responsible  for receiving events
        // from rendering a URL
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this web view load the url itself.
                return false;
            }
        });

        Log.d("WPP", String.format("Url:%s", url));
        webView.loadUrl(url);
    }

    public void onStart() {
        super.onStart();
    }

}
