/*
 * Shows an HTML page in a WebView, either a remote URL passed in the intent or a bundled asset
 * copied into app-private storage. For a local page, the asset and a fixed set of images are
 * copied to the files directory when they are absent; the page is also copied when its stored
 * version is older than the intent's version. The stored version for each page key lives in the
 * application preferences. After showing the local copy, the panel asks the web service for
 * current versions; if the server's version is newer, it downloads the page, overwrites the local
 * file, records the new version and reloads. The application retains each async request while it
 * is in flight and releases it on completion or failure.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class WebViewPanel extends Activity implements AsyncWebRequest.WebRequestCallback {

    /**
     * Copied into the files directory on every create, but only when no copy exists yet; no
     * version check applies to them.
     */
    private static final String[] images = new String[] {
            "wslogo-267x41.png",
            "pro-logo-65x30.png",
            "button-20x20-plus.gif",
            "button-20x20-minus.gif",
            "button-20x20-play.gif",
            "expandall-71x18.gif",
            "collapseall-78x18.gif",
            "testimonial-customer01.png",
            "testimonial-customer02.png",
            "testimonial-customer03.png",
            "testimonial-customer04.png",
            "testimonial-customer05.png",
            "testimonial-customer06.png",
            "testimonial-customer07.png",
            "testimonial-customer08.png",
            "testimonial-customer09.png",
            "testimonial-customer10.png",
            "testimonial-customer11.png",
            "testimonial-customer12.png"
    };

    private NavigationBar navBar;
    private FenraroApplication theApp;
    private String title;
    private String backButton;
    private String htmlFile;
    private String helpUrl;
    /**
     * Version of the bundled page from the intent; non-help pages default to 1.0, and help pages
     * without one stay null.
     */
    private String fileVersion;
    /**
     * Preference key under which this page's stored version is kept: the file name up to its last
     * .htm.
     */
    private String fileKey;
    private boolean help;
    private boolean subscribe;
    private boolean home;
    private WebView webView;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.webviewpanel);
        Intent i = getIntent();
        title = i.getStringExtra("Title");
        backButton = i.getStringExtra("BackButton");
        htmlFile = i.getStringExtra("FileName");
        helpUrl = i.getStringExtra("URL");
        fileVersion = i.getStringExtra("FileVersion");
        help = i.getBooleanExtra("Help", false);
        subscribe = i.getBooleanExtra("Subscribe", false);
        home = i.getBooleanExtra("Home", false);
        boolean update = i.getBooleanExtra("Update", true);
        // A help page with no version gets none, so no version is stored and no update check runs
        // for it.
        if (!help && (fileVersion == null)) {
            fileVersion = "1.0";
        }

        if (htmlFile == null) {
            htmlFile = "";
        }
        // Example: guide.html gives the key guide; a name with no .htm, or with .htm at position
        // 0, is used whole.
        int pos = htmlFile.lastIndexOf(".htm");
        if (pos > 0) {
            fileKey = htmlFile.substring(0, pos);
        }
        else {
            fileKey = htmlFile;
        }
        theApp = FenraroApplication.getInstance();
        Resources res = getResources();

        navBar = findViewById(R.id.navbar);
        // Help and subscribe pages close with a Done button on the right; other pages show a left
        // back button labelled, in order of preference, with the intent text, Home, or Resources.
        if (help || subscribe) {
            navBar.hideLeftButton(true);
            navBar.createRightDoneButton();
        }
        else {
            navBar.hideRightButton(true);
            if (!TextUtils.isEmpty(backButton)) {
                navBar.setLeftButtonText(backButton);
            }
            else if (home) {
                navBar.setLeftButtonText(res.getString(R.string.home));
            }
            else {
                navBar.setLeftButtonText(res.getString(R.string.Resources));
            }
        }
        navBar.setTitle(title);

        // The left button and the back key both play the slide-right transition; the Done button
        // closes with the default animation.
        navBar.setLeftButtonOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        navBar.setRightButtonOnClickListener(view -> {
            finish();
        });

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Returning false keeps every link loading inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        copyImagesToFilesFolder();

        if (helpUrl != null) {
            loadUrl();
        }
        else {
			
			// The version is recorded only when copyAssetToFilesDir reports a copy, so an existing
			// current copy leaves the preferences untouched.
			if (copyAssetToFilesDir(htmlFile, true)) {
				if (fileVersion != null) {
					SharedPreferences.Editor editor = theApp.getPreferences().edit();
					editor.putString(fileKey, fileVersion);
					editor.apply();
				}
			}
            // The local copy is shown at once; the update check may replace it and reload later.
            loadHtmlFile();
            // update defaults to true, so the server check runs unless the caller passes false.
            if (update && (fileVersion != null)) {
                refreshContent(fileKey);
            }
		}
    }

    @Override
    public void onStart() {
        super.onStart();
        if (theApp.canResume()) {
            theApp.clearResumeStack();
        }
     }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void loadHtmlFile() {

        File file = this.getFileStreamPath(htmlFile);
        String baseUrl = "android_asset/";
        String parentFolder = file.getAbsolutePath();
        Log.d("LOAD", String.format("BaseURL:%s", baseUrl));

        // The page text comes from the private files copy, while relative links resolve against
        // the bundled asset folder through the base URL.
        String content = loadTextFile(htmlFile);
        webView.loadDataWithBaseURL(
                "file:///android_asset/",
                 content,
                "text/html", "UTF-8", null);

    }

    private void loadUrl() {
        webView.loadUrl(helpUrl);
    }

    private boolean copyAssetToFilesDir(String file, boolean chkVersion) {

        // If help never updated, copy from asset
        File af = this.getFileStreamPath(file);
        // With chkVersion, an existing file is also recopied when the intent version is newer than
        // the stored one.
        if (!af.exists() || (chkVersion && assetFileIsLater(fileKey))) {
            try {
                InputStream is = this.getAssets().open(file);
                OutputStream os = this.openFileOutput(file, Context.MODE_PRIVATE);
                // Copies in 4 KB chunks until read returns no more bytes.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) > 0)
                    os.write(buffer, 0, read);
                os.flush();
                os.close();
                is.close();
                return true;
            }
            catch (IOException ex2) {

            }
            return true;
        }
        // false means an existing copy was kept.
        return false;
    }

    private boolean assetFileIsLater(String fileKey) {
        if (TextUtils.isEmpty(fileKey)) {
            return false;
        }
        // Versions are compared as strings, and a missing stored version counts as 1.0; for
        // example, stored 1.0 against intent 1.2 gives true, and 1.2 against 1.2 gives false.
        String pVer = theApp.getPreferences().getString(fileKey, "1.0");
        return fileVersion != null && pVer.compareTo(fileVersion)< 0;
    }

    private void copyImagesToFilesFolder() {
        for (String s : images) {
            copyAssetToFilesDir(s, false);
        }
    }

    /**
     * Lines are joined without their line breaks, so the HTML arrives as one line; if reading
     * fails, whatever was read so far is returned, possibly empty.
     */
    public String loadTextFile(String pathName) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream is = openFileInput(pathName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            br.close();
            is.close();
        } catch (IOException e) {
        }
        String contents = builder.toString();
        return contents;
    }

    private void refreshContent(String key) {
        AsyncWebRequest asb = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        theApp.retainObject(asb);
        asb.setParseResponse(true);
        // Type 1 marks the version lookup; the page key travels as the request context so the
        // reply handler knows which stored version to compare.
        asb.setRequestType(1);
        asb.setContext(key);
        String s = RaceUtils.addOSInfoToQueryArgs("");
        asb.execute("versions", s);
    }

    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest asb, String result) {
        // Only the version reply is parsed here, into a ResourceInfo for the given key; the type 2
        // download is received as raw text.
        if (asb.getRequestType() == 1) {
            JsonParser jp2 = new JsonParser();
            return jp2.parseVersionReponse(result, (String)asb.getContext());
        }
        return null;
    }

    /**
     * Carries a page's key, server file name and server version from the version reply to the
     * download request and then into preferences.
     */
    public static class ResourceInfo {
        public String key;
        public String fileName;
        public String version;
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest asb, String result, Object parsedResponse) {
        if (asb.getRequestType() == 1) {
            ResourceInfo res = (ResourceInfo)parsedResponse;
            if (res != null) {
                // The key is taken from the request context, so the stored key is used whatever
                // the parser set.
                res.key = (String)asb.getContext();
                String pVer = theApp.getPreferences().getString(res.key, "1.0");
                // Downloads only when the server version is newer than the stored one (string
                // comparison, with 1.0 as the default), passing the ResourceInfo along as context.
                if (pVer.compareTo(res.version) < 0) {
                    AsyncWebRequest asb2 = new AsyncWebRequest("https://www.timing-service.example/resources/", this);
                    theApp.retainObject(asb2);
                    asb2.setSecureSession();
                    asb2.setParseResponse(false);
                    asb2.setRequestType(2);
                    asb2.setContext(res);
                    asb2.execute(res.fileName);
                }
            }

        }
        else if (asb.getRequestType() == 2) {
            try {
                // Type 2: the downloaded text replaces the local page, and the stored version
                // advances only after the write, so a failed write leaves the old version and the
                // next open checks again.
                ResourceInfo res2 = (ResourceInfo)asb.getContext();
                // Written under this panel's file name, not the file name the server reported.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(WebViewPanel.this.openFileOutput(htmlFile, Context.MODE_PRIVATE));
                outputStreamWriter.write(result);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                SharedPreferences.Editor editor = theApp.getPreferences().edit();
                editor.putString(res2.key, res2.version);
                editor.apply();
                loadHtmlFile();
            }
            catch (IOException ex) {

            }
        }
        // Released for both request types once handled.
        theApp.releaseObject(asb);
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest asb, String result, int error) {
        // A failure only releases the request; the page already shown stays.
        theApp.releaseObject(asb);
    }

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest asb) {
        // None of these requests posts a body.
        return null;
    }
}
