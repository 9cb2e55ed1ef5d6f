/*
 * Opens a web page, adding the account email and, when one can be fetched, a user token as query
 * parameters. navigate stores the request and either continues at once or waits for WebMethod's
 * token callback. userTokenCompleted then builds the URL and shows it in the in-app WebPagePanel
 * when a title is given, otherwise in an external browser. The app retains this object from
 * navigate until that step ends, so the asynchronous callback has a live target.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class UrlNavigator implements WebMethod.WebMethodCallback {

    private String url;
    private String title;
    private String email;
    private String backButton;
    private WebMethod webMethod;

    private final BaseNavigateInterface baseActivity;
    private final FenraroApplication theApp;

    public UrlNavigator(BaseNavigateInterface baseActivity) {
        this.baseActivity = baseActivity;
        theApp = FenraroApplication.getInstance();
    }

    public void navigate(String url, String email, String password, String title, String backButton) {
        theApp.retainObject(this);
        this.url = url;
        this.email = email;
        this.title = title;
        this.backButton = backButton;
        // Without both credentials no token is requested, but the email is still appended if it
        // was given.
        if (email == null || password == null)
            userTokenCompleted(new WebMethod.UserTokenResponse());
        else {
            webMethod = new WebMethod(this);
            webMethod.getUserToken(email, password);
        }
    }

    private void userTokenCompleted(WebMethod.UserTokenResponse response) {
        String additionalParams = "";
        if (email != null) {
            String formatStr = "?";
            // Example: for "x?id=3" and email a@b the result is "x?id=3&emailaddress=a@b".
            if (url.contains("?"))
                formatStr = "&";
            // A token that is the text "null" counts as absent. Uri.encode leaves "@" unescaped in
            // the email.
            if (response != null && response.Token != null && !response.Token.equalsIgnoreCase("null"))
                additionalParams = String.format("%semailaddress=%s&token=%s", formatStr, Uri.encode(email, "@"), response.Token);
            else
                additionalParams = String.format("%semailaddress=%s", formatStr, Uri.encode(email, "@"));
        }
        if (baseActivity != null) {
            // A title selects the in-app panel; without one the URL goes to an external browser.
            if (title != null) {
                HashMap<String, Object> states = new HashMap<>();
                states.put("BackButton", backButton);
                states.put("Url", url + additionalParams);
                states.put("Title", title);
                try {
                    baseActivity.startNonResumableActivity(WebPagePanel.class, states, true);
                } catch (Exception ex) {
                    Log.d("Navigate", ex.toString());
                }
            } else {
                Uri uriUrl = Uri.parse(url + additionalParams);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                baseActivity.startActivity(launchBrowser);
            }
        }
        webMethod = null;
        theApp.releaseObject(this);
    }

    @Override
    public void webMethodCompleted(WebMethod webMethod, Object response) {
        WebMethod.UserTokenResponse userTokenResponse = (WebMethod.UserTokenResponse)response;
        userTokenCompleted(userTokenResponse);
    }

    @Override
    public void webMethodFailed(WebMethod webMethod, String message, int status) {
        // A failed token request still navigates, just without a token.
        WebMethod.UserTokenResponse userTokenResponse = new WebMethod.UserTokenResponse();
        userTokenCompleted(userTokenResponse);
    }


}
