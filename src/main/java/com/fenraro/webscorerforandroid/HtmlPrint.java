/*
 * Renders an HTML string in an off-screen WebView and sends it to the platform print service once
 * loading finishes. doWebViewPrint starts the load. The client's onPageFinished then calls
 * createWebPrintJob with the loaded view and drops the stored reference.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This creates formatted html view and then prints it.
 *
 */
public class HtmlPrint  {
  private final Activity activity;

  private final Resources resources;

  /**
   * Refers to the WebView only while its page loads. onPageFinished clears it.
   */
  private WebView webView;

  public HtmlPrint(Activity activity) {
    this.activity = activity;
    this.resources = FenraroApplication.getContext().getResources();
  }

  public void doWebViewPrint(String htmlDocument) {
    webView = new WebView(activity);
    webView.setWebViewClient(
        new WebViewClient() {

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            // No print job starts once the activity is finishing or destroyed. The reference is
            // cleared either way.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
              createWebPrintJob(view);
            }
            webView = null;
          }
        });
    // Loads the string as UTF-8 text/HTML with no base URL and no history URL.
    webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null);
  }

  private void createWebPrintJob(WebView webView) {
    // A missing print service is skipped, and any exception while building the job is only logged
    // at debug level. The caller never sees an error.
    try {
      PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
      if (printManager != null) {
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        // The job is named from the app name plus " Document" and uses default print attributes.
        String jobName = resources.getString(R.string.app_name) + " Document";
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        printManager.print(jobName, printAdapter, builder.build());
      }
    } catch (Exception ex) {
      Log.d("createWebPrintJob", ex.toString());
    }
  }
}
