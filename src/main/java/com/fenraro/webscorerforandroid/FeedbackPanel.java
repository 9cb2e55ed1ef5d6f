/*
 * Collects either a bug report or a feature request, chosen by the "BugReport" extra, and posts it
 * as JSON to the web service. The JSON carries the description and an optional account or email.
 * Submit is enabled only while the description is non-empty. The response is parsed for BugId or
 * FeatureId, and on success that number is shown in an alert and submit is disabled again. A
 * failure puts the error in the status line.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FeedbackPanel extends BaseActivity implements AsyncWebRequest.WebRequestCallback
{
	/**
	 * Set once from the intent; it picks the labels here, the endpoint name in submitFeedback, and
	 * the id key in the parser.
	 */
	private boolean bugReport;
	private TextView note;
	private TextView emailLabel;
	private EditText email;
	private TextView feedbackLabel;
	private EditText feedback;
	private Button submit;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);

		Intent intent = getIntent();
		bugReport = intent.getBooleanExtra("BugReport", false);
		
		final Resources res = getResources();
		navBar.setLeftButtonText(res.getString(R.string.Resources));
		navBar.hideRightButton(true);
		addToolbarHelp();

		note = (TextView)findViewById(R.id.note);
		emailLabel = (TextView)findViewById(R.id.emaillabel);
		email = (EditText)findViewById(R.id.editemail);
		feedbackLabel = (TextView)findViewById(R.id.feedbacklabel);
		feedback = (EditText)findViewById(R.id.feedback);
		submit = (Button)findViewById(R.id.submit);
		
		if(bugReport)
		{
			navBar.setTitle(res.getString(R.string.report_bug));
			setStatusText(res.getString(R.string.create_bug_report));
			note.setText(R.string.bug_note);
			feedbackLabel.setText(R.string.bug_description);
			submit.setText(R.string.bug_submit);
		}
		else //feature request
		{
			navBar.setTitle(res.getString(R.string.request_feature));
			setStatusText(res.getString(R.string.create_feature_request));
			note.setText(R.string.feature_note);
			feedbackLabel.setText(R.string.feature_description);
			submit.setText(R.string.feature_submit);
		}
		
		// A pro user with a valid account gets no email field, because the account name is sent
		// instead. A non-pro user sees the field, pre-filled with the account name when there is
		// one.
		if(theApp.isPro())
		{
			emailLabel.setVisibility(theApp.hasValidAccount() ? View.GONE : View.VISIBLE);
			email.setVisibility(emailLabel.getVisibility());
		}
		else if(theApp.getAccountName() != null)
		{
			email.setText(theApp.getAccountName());
		}
		
		// Submit starts disabled; the text watcher below turns it on once the description has at
		// least one character.
		submit.setEnabled(false);
		submit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				submitFeedback();
			}
		});
		
		feedback.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)	{ }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)	{ }

			@Override
			public void afterTextChanged(Editable s)
			{ 	submit.setEnabled(s.length() > 0); }
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
   	}
	
	private void submitFeedback()
	{
		// Without a network, only a status message is shown and no request is made, so submit
		// stays enabled for a retry.
		if(!AsyncWebRequest.networkAvailable())
		{
			Resources res = getResources();	
			setStatusText(res.getString(R.string.error_no_network));
			return;
		}
			
		String accountStr = theApp.getAccountName();
		// For example, a pro user with a valid account sends the account name; anyone else sends
		// the typed email, or null when the field is empty.
		final String account = (theApp.isPro() && theApp.hasValidAccount()) ? 
				accountStr : 
					(email.getText().length() > 0 ? email.getText().toString() : null);

		final AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl,this);
		// Retained until one of the completion callbacks releases it.
		theApp.retainObject(request);
		request.setParseResponse(true);

		//setup the post data
		JsonBuilder builder = new JsonBuilder();
		String jsonData = builder.buildFeedback(feedback.getText().toString(), account);
		request.setPostData(jsonData);

    	// The endpoint name is "bugreport" or "featurerequest", matching the mode.
    	request.execute(new String[]{ bugReport ? "bugreport" : "featurerequest"});
	}

	@Override
	public String asyncWebRequestGetPostData(AsyncWebRequest request)
	{ return null; }

	@Override
	public Object asyncWebRequestParseJsonResponse(AsyncWebRequest request,
			String content)
	{
		JsonParser parser = new JsonParser();
		// The key read from the response matches the mode: BugId for bug reports, FeatureId for
		// feature requests.
		return (Integer) (bugReport ? 
							parser.findIntWithKey(content, "BugId") :
							parser.findIntWithKey(content, "FeatureId") );
	}

	@Override
	public void asyncWebRequestCompleted(AsyncWebRequest request,
			String responseStr, Object response)
	{
		Integer id = (Integer)response;
		// The alert is shown only while the activity is still open, but the request is released in
		// every case.
		if(!isFinishing())
		{
			Resources res = getResources();
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(String.format(
					bugReport ? res.getString(R.string.bug_submitted) : res.getString(R.string.feature_submitted),
										id.intValue()));
			alertBuilder.setPositiveButton(res.getString(R.string.OK), 
					new DialogInterface.OnClickListener() 
					{	
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

			AlertDialog alert = alertBuilder.create();
			alert.show();
			
			// After a success, submit is disabled until the description is edited again, which
			// re-enables it through the watcher.
			submit.setEnabled(false);
		}
		theApp.releaseObject(request);
	}

	@Override
	public void asyncWebRequestFailed(AsyncWebRequest request,
			String errorMsg, int responseCode)
	{
		// On failure the error replaces the status line and submit stays enabled, so the same text
		// can be sent again.
		setStatusText(errorMsg);
		theApp.releaseObject(request);
	}
}
