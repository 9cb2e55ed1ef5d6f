/*
 * Makes one HTTP call to a web service on a background thread and reports success or failure to a
 * WebRequestCallback on the main thread. The base URL is forced to https in the constructor.
 * execute() takes a method name that is appended to the base URL, plus optional query arguments.
 * If no post data was set, the delegate is asked for some: data makes the call a UTF-8 POST, and
 * null makes it a GET. A 200 reply is read into result and, when parseResponse is set, handed to
 * the delegate for parsing. Any other outcome, no network included, ends in asyncWebRequestFailed
 * with a message and a status code.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncWebRequest extends AsyncTask<String, Void, Integer> {

	interface WebRequestCallback
	{
		void asyncWebRequestCompleted(AsyncWebRequest task, String result, Object jsonObject);
		/**
		 * Called on the background thread only when no post data was set; a null answer makes the
		 * request a GET.
		 */
		String asyncWebRequestGetPostData(AsyncWebRequest task);
		void asyncWebRequestFailed(AsyncWebRequest task, String errorMessage, int statusCode);
		/**
		 * Called on the background thread; what it returns reaches asyncWebRequestCompleted as
		 * jsonObject.
		 */
		Object asyncWebRequestParseJsonResponse(AsyncWebRequest task, String resultString);
	}
	
	private 	WebRequestCallback 	delegate;
	private 	String 				webServiceUrl, postData = null;
	private 	Exception 			ex = null;
	private 	String 				result = null, parseError;
	private 	Object 				jsonObject, context;
	/**
	 * Holds 503 when there is no network, the server's code once a reply arrives, and otherwise
	 * the 200 set before connecting. The delegate sees 200 as -1.
	 */
	private 	int 				httpStatus;
	private 	int 				requestType;
	private	 	boolean 			parseResponse, logExceptions;

	public AsyncWebRequest(String webServiceUrl, WebRequestCallback delegate) {
		super();
		this.webServiceUrl = webServiceUrl;
		this.delegate = delegate;
		// Run at construction, so getWebServiceUrl already returns the https form.
		setSecureSession();
	}
	
	/**
	 * A missing ConnectivityManager or active network counts as unavailable; a network that is
	 * still connecting counts as available.
	 */
	public static boolean networkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) FenraroApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	/**
	 * Appends EmailAddress and Password only when an account name exists, then device details in
	 * every case. For example, "" becomes "EmailAddress=...&Password=..." with no leading
	 * ampersand, while "a=1" gains "&EmailAddress=...". A non-empty password is encrypted with
	 * PublicKeySecurity and then URL-encoded.
	 */
	public String addAccountDeviceToQueryArgs(String queryArgs)
	{
		FenraroApplication application = FenraroApplication.getInstance();
		Context context = application.getApplicationContext();
		
		//add in account credentials and device details to credentials string
		String accountName = application.getAccountName();
		if (!TextUtils.isEmpty(accountName))
		{
			String password = application.getAccountPassword();
			//encrypt password
			if (!TextUtils.isEmpty(password))
			{
				PublicKeySecurity security = new PublicKeySecurity(context);
				
				password = security.encrypt(password);
				password = RaceUtils.URLEncode(password);
			}
			
			queryArgs += String.format("%sEmailAddress=%s&Password=%s", queryArgs.isEmpty() ? "" : "&", RaceUtils.URLEncode(accountName), password);
		}
		
		queryArgs = RaceUtils.addDeviceToQueryArgs(queryArgs, context);
		
		return queryArgs;
	}
	
	public void setSecureSession()
	{
		//ensure we have forced a secure connection?
		if (!this.webServiceUrl.startsWith("https://") && !this.webServiceUrl.contains("192.168"))
			this.webServiceUrl = this.webServiceUrl.replace("http://", "https://");
	}
	@Override
	protected Integer doInBackground(String... params) {
		int status = 0;
		
		String webMethodName = params[0], queryParams = params.length > 1 ? params[1] : null;
		
		Log.d("DIBG", String.format("async web request '%s' started", webMethodName));
		
		String webServiceAddress;
		//are there query parameters?
		if (TextUtils.isEmpty(queryParams))
			webServiceAddress = String.format("%s%s", this.webServiceUrl, webMethodName);
		else
			webServiceAddress = String.format("%s%s?%s", this.webServiceUrl, webMethodName, queryParams);
		HttpURLConnection httpURLConnection = null;
		
		this.result = null;
		this.ex = null;
		if (!networkAvailable())
		{
			this.ex = new IOException(FenraroApplication.getContext().getResources().getString(R.string.error_no_network));
			// The request is not attempted. 503 is recorded, so the delegate gets a real status
			// instead of -1.
			this.httpStatus = 503;
			status = -1;
		}
		else
		{
			// 200 is set first, so a failure that happens before any response code is read is
			// reported with -1.
			this.httpStatus = 200;
			try
			{
				URL url = new URL(webServiceAddress);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setConnectTimeout(30000);
				
				//post as json
				if (postData == null)
					postData = this.delegate.asyncWebRequestGetPostData(this);
				// Post data given through setPostData takes precedence. The delegate's answer is
				// stored in postData and can be read back after the run.
				if (postData != null)
				{
					httpURLConnection.setDoOutput(true);
					// A chunk length of 0 streams the body with the default chunk size instead of
					// buffering it to work out a Content-Length.
					httpURLConnection.setChunkedStreamingMode(0);
					httpURLConnection.setRequestMethod("POST");
					OutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
					out.write(postData.getBytes(StandardCharsets.UTF_8));
					out.close();
				}
				else
				{
					//use GET method
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.connect();
				}
				
				// For a POST, this call waits for the reply after the body has been written and
				// closed.
				this.httpStatus = httpURLConnection.getResponseCode();
				if (this.httpStatus == HttpURLConnection.HTTP_OK)
				{
					//read array json
					int size = Math.max(httpURLConnection.getContentLength(), 4096);
					
					this.result = FileUtils.readStreamToString(httpURLConnection.getInputStream(), size);
					
					// parse it?
					if (this.delegate != null && this.parseResponse)
						this.jsonObject = this.delegate.asyncWebRequestParseJsonResponse(this, this.result); 
				}
				else
					throw new IOException(httpURLConnection.getResponseMessage());
			}
			catch(Exception ex)
			{
				this.ex = ex;
				this.result = null;
				status = -1;
				// A failure while writing the exception file is swallowed so that it cannot
				// replace the original error.
				try {
					if (this.logExceptions)
						FileUtils.saveExceptionToFile(Thread.currentThread(), ex);
				} catch (Exception e) {
				}
			}
			finally
			{
				if (httpURLConnection != null)
					httpURLConnection.disconnect();
			}
		}
		
		//no response text counts as a failure
		return this.result == null ? -1 : status;
	}
	@Override
	protected void onPostExecute(Integer status)
	{
		if (this.delegate == null)
			return;
		
		Log.d("ONPE", "async web request completed");
		
		//now delegate method will be called on the main thread
		if (status == 0)
			this.delegate.asyncWebRequestCompleted(this, this.result, this.jsonObject);
		else
		{
			Resources resources = FenraroApplication.getContext().getResources();
			
			// The message falls back from the localized message, to a timeout string for
			// SocketTimeoutException, to the exception's toString.
			String errorMessage = this.ex.getLocalizedMessage();
			if (errorMessage == null)
			{
				if (this.ex instanceof SocketTimeoutException) 
				{
		            errorMessage = resources.getString(R.string.error_timeout);
		        } 
		        else
		        	errorMessage = this.ex.toString();
		    }
		    // A stored 200 means no HTTP error code was received, so -1 goes both to the
		    // description and to the callback.
		    errorMessage = RaceUtils.httpErrorDescription(errorMessage, this.httpStatus == 200 ? -1 : this.httpStatus);
		    
			this.delegate.asyncWebRequestFailed(this, errorMessage, this.httpStatus == 200 ? -1 : this.httpStatus);
		}
	}
	@Override
	protected void onCancelled(Integer status)
	{
		Log.d("ONCLD", "async web request cancelled");
		
		if (this.delegate != null)
		{
			Resources resources = FenraroApplication.getContext().getResources();
			
			this.delegate.asyncWebRequestFailed(this, resources.getString(R.string.error_cancelled), -1);
		}
	}
	public String getWebServiceUrl() {
		return webServiceUrl;
	}
	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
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
	public WebRequestCallback getDelegate() {
		return delegate;
	}
	public void setDelegate(WebRequestCallback delegate) {
		this.delegate = delegate;
	}
	public boolean getParseResponse() {
		return this.parseResponse;
	}

	public void setParseResponse(boolean parseResponse) {
		this.parseResponse = parseResponse;
	}

	public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public String getParseError() {
		return parseError;
	}

	public void setParseError(String parseError) {
		this.parseError = parseError;
	}

	public boolean isLogExceptions() {
		return logExceptions;
	}

	public void setLogExceptions(boolean logExceptions) {
		this.logExceptions = logExceptions;
	}
}
