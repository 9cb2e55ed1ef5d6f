/*
 * Performs one HTTP call to a web service on the thread that runs it, and reports the outcome
 * through a listener. The caller sets the method, the argument and, optionally, post data and
 * parseResponse, then runs the object. run builds the url, posts when post data is available and
 * otherwise issues a GET. A 200 reply is read into result and, if parseResponse is on, turned into
 * jsonObject by the listener before webRequestCompleted. Any failure is mapped to a message and
 * status code for webRequestFailed.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebRequest implements Runnable {
    private String method;
    private String argument;
    private String webServiceUrl;
    private int requestType;
    private String postData = null;
    private Object jsonObject;
    private Object context;
    private boolean parseResponse;
    /**
     * Thrown by the listener's webRequestGetPostData; run reports it with STATUS_CODE 70003 and
     * the exception's own message instead of an HTTP error description.
     */
    public static class InvalidJsonDataLengthException extends Exception{
        public final static int STATUS_CODE = 70003;
        private final static String DETAILED_MESSAGE = "Max live data size exceeded - workaround: post results manually";
        public InvalidJsonDataLengthException(){
            super(DETAILED_MESSAGE);
        }
        public InvalidJsonDataLengthException(String message){
            super(message);
        }
    }

    /**
     * Outcome of the latest run: ex and httpStatus are reset when it starts, and result holds the
     * body only after a 200 reply and is null after a failure.
     */
    private Exception ex = null;
    private int httpStatus;
    private String result = null;

    interface WebRequestListener {
        void webRequestCompleted(WebRequest me, String result, Object jsonObject);
        void webRequestFailed(WebRequest me, String message, int statusCode);
        String webRequestGetPostData(WebRequest me) throws InvalidJsonDataLengthException;
        Object webRequestParseJsonResponse(WebRequest me, String responseString);
    }

    private final WebRequestListener listener;

    public WebRequest(String webServiceUrl, WebRequestListener listener) {
        this.webServiceUrl = webServiceUrl;
        this.listener = listener;
        setSecureSession();
    }

    // force https unless it is a local url
    public void setSecureSession() {
        if (!webServiceUrl.startsWith("https://")
                && !webServiceUrl.contains("192.168"))
            webServiceUrl = webServiceUrl.replace("http://", "https://");
    }

    public void run() {
        String url;
        // With method "Results" and argument "id=5" the url is base + "Results?id=5"; a null or
        // empty argument drops the "?".
        if (TextUtils.isEmpty(argument))
            url = String.format("%s%s", webServiceUrl, method);
        else
            url = String.format("%s%s?%s", webServiceUrl, method, argument);

        // httpStatus starts at 200 so that a failure before any reply still reads 200, which the
        // error path below turns into -1.
        httpStatus = HttpURLConnection.HTTP_OK;
        ex = null;
        HttpURLConnection urlConnection = null;
        try {
            URL targetUrl = new URL(url);

            urlConnection = (HttpURLConnection) targetUrl.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(30000);
            // Post data set through setPostData wins; otherwise the listener is asked, and what it
            // returns stays in postData, so a later run of the same object posts it again without
            // asking.
            if (postData == null)
                postData = listener.webRequestGetPostData(this); // post data if the listener provides it
            if (postData != null) {
                urlConnection.setDoOutput(true);
                // A chunk length of 0 lets the connection use its default chunk size, so the body
                // length need not be known up front.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestMethod("POST");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData.getBytes(StandardCharsets.UTF_8));
                out.close();

            } else {
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            }

            httpStatus = urlConnection.getResponseCode(); // #200 =  HTTP OK
            // A non-200 reply becomes an IOException carrying the server's reason phrase, so it
            // takes the same failure path as network errors while httpStatus keeps the real code.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                throw new IOException(urlConnection.getResponseMessage());
            }
            final int defaultCapacity = 4096;
            // getContentLength is -1 when unknown, so the size hint is at least 4096: a 100-byte
            // reply uses 4096 and a 10000-byte reply uses 10000.
            int length = Math.max(urlConnection.getContentLength(), defaultCapacity);
            String response = result = FileUtils.readStreamToString(urlConnection.getInputStream(), length);

            if (listener != null && parseResponse) {
                setJsonObject(listener.webRequestParseJsonResponse(this, response));
            }
        } catch (Exception e) {
            ex = e;
            result = null;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        // Listener callbacks run after the connection is disconnected, on the same thread as run.
        if (ex == null) {
            if (listener != null) listener.webRequestCompleted(this, result, jsonObject);
        } else {
            String msg = ex.getLocalizedMessage();

            Resources res = FenraroApplication.getContext().getResources();

            if (msg == null) {
                if (ex instanceof SocketTimeoutException)
                    msg = res.getString(R.string.error_timeout);
                else
                    msg = ex.toString();
            }

            // A failure with no HTTP reply, such as a timeout or an exception from the listener,
            // still has httpStatus 200 and is reported as -1; a 404 reply stays 404.
            int statusCode = httpStatus;
            if (statusCode == HttpURLConnection.HTTP_OK)
                statusCode = -1;


            // Build the message.
            if (ex instanceof InvalidJsonDataLengthException) {
                statusCode = InvalidJsonDataLengthException.STATUS_CODE;
                msg = ex.getMessage();
            } else {
                msg = RaceUtils.httpErrorDescription(msg, statusCode);
            }
            if (listener != null) listener.webRequestFailed(this, msg, statusCode);
        }
    }

    /**
     * Reports cancellation as a failure with the localized cancelled message and status -1.
     */
    protected void onCancelled(Integer result) {
        if (listener != null) {
            Resources res = FenraroApplication.getContext().getResources();
            listener.webRequestFailed(this, res.getString(R.string.error_cancelled), -1);
        }
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public Object getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(Object jsonObject) {
        this.jsonObject = jsonObject;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public boolean getParseResponse() {
        return parseResponse;
    }

    public void setParseResponse(boolean parseResponse) {
        this.parseResponse = parseResponse;
    }
}
