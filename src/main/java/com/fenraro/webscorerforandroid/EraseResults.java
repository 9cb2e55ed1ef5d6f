/*
 * Shows the current race's name, first start time and web address, and on a button press asks the
 * web service to delete either the race's results or its start list from the web. When there is no
 * current race the activity stops at once. During the request the erase button is disabled. On
 * success the race's stored address is cleared and saved, and a success line is shown. On failure
 * the error is shown and the button is re-enabled. An HTTP 403 also opens a dialog whose
 * confirmation (tag 1) signs out and opens MyAccount with the InvalidPassword flag.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class EraseResults extends BaseActivity implements AsyncWebRequest.WebRequestCallback
{

	private Race race;
	private TextView raceName;
	private TextView raceDate;
	private TextView prompt;
	private TextView url;
	private TextView notes;
	private TextView status;
	private String object;
	private Button erase;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eraseresults);

		// Without a current race the activity stops and returns before any view lookups, since
		// everything below dereferences race.
		race = theApp.getCurrentRace();
		if(race == null)
		{
			stopActivity();
			return;
		}
		
		Resources res = getResources();
		hideRightButton(true);
		// isRace() picks between the results wording and the start-list wording; the same test at
		// the object assignment below picks the lower-case noun used in the prompt, notes and
		// success text.
		if(race.isRace())
		{
			navBar.setLeftButtonText(getString(R.string.results_info));
			navBar.setTitle(res.getString(R.string.erase_results));
			setStatusText(res.getString(R.string.erase_race_from_web));
		}
		else
		{
			navBar.setLeftButtonText(res.getString(R.string.raceinfo));
			navBar.setTitle(res.getString(R.string.erase_startlist));
			setStatusText(res.getString(R.string.erase_startlist_from_web));
		}

		addToolbarHelpAndSettings();

		raceName = (TextView)findViewById(R.id.racename);
		raceName.setText(race.getRaceName());

		//get the race time
		raceDate = (TextView)findViewById(R.id.racetime);
		raceDate.setText(race.formatFirstRacerStartTime(this));
		
		String promptStr = res.getString(R.string.erase_prompt);
		
		if(race.isRace())
			object = res.getString(R.string.lc_results);
		else
			object = res.getString(R.string.lc_startlist);
		prompt = (TextView)findViewById(R.id.label);
		// The prompt template takes one argument, the noun chosen above.
		prompt.setText(String.format(promptStr, object));

		url = (TextView)findViewById(R.id.url);
		url.setText(race.getUrl());
		
		String notesTemplate = res.getString(R.string.erase_notes);
		notes = (TextView)findViewById(R.id.notes);
		// The notes template takes the noun twice, so both placeholders get the same word.
		notes.setText(String.format(notesTemplate, object, object));
		
		status = (TextView) findViewById(R.id.status);

		// The button's label is changed only when isStartList() is true, which is tested
		// separately from the isRace() checks above.
		erase = (Button) findViewById(R.id.erase);
		
		//relabel the erase button when erasing a start list.
		if (race.isStartList())
			erase.setText(R.string.erase_start_list);
		
		erase.setOnClickListener(new View.OnClickListener() 
        {	
			@Override
			public void onClick(View v) 
			{	eraseResultsClicked();	}
		});
    }
    
	@Override
    public void onStart()
    {
    	super.onStart();
    }
	
    private void eraseResultsClicked()
    {
    	// Disabling the button keeps a second tap from sending another delete while one is
    	// outstanding; only the failure callback turns it back on, so after a success it stays
    	// disabled.
    	erase.setEnabled(false);

    	AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl,this);
    	// The request is retained on the application until asyncWebRequestCompleted or
    	// asyncWebRequestFailed releases it; both callbacks call releaseObject.
    	theApp.retainObject(request);
    	request.setParseResponse(true);
    	
    	//setup the post data
		JsonBuilder builder = new JsonBuilder();
		String jsonData = builder.buildDeleteRace(race, false);
    	request.setPostData(jsonData);

    	// The post data was set directly above, so the asyncWebRequestGetPostData callback is not
    	// needed and returns null.
    	request.execute(new String[]{"delete","race=yes"});
     }
    
	@Override
	public void asyncWebRequestCompleted(AsyncWebRequest request,
			String responseStr, Object response)
	{
		// After the web copy is gone, the race's stored URL is set to null and saved, so the URL
		// field no longer has an address to show for this race.
		race.setUrl(null);
		race.save(false);

		Resources res = getResources();
		// The noun is camel-cased for the success message, which is formatted with that noun and
		// the race name.
		status.setText(String.format(res.getString(R.string.erase_success),RaceUtils.toCamelCase(object),race.getName()));
		status.setVisibility(View.VISIBLE);
		theApp.releaseObject(request);
	}
	@Override
	public void asyncWebRequestFailed(AsyncWebRequest request,
			String errorMsg,int responseCode)
	{
		Resources res = getResources();

		status.setText(res.getString(R.string.erase_failed) + errorMsg);
		status.setVisibility(View.VISIBLE);

		// Only a 403 response offers the sign-in dialog, and only while the activity is not
		// finishing; the dialog uses tag 1, which confirmedClicked handles.
		if(responseCode == HttpURLConnection.HTTP_FORBIDDEN && !isFinishing())
			showConfirmDialog(getString(R.string.signin_error),
					errorMsg,1,getString(R.string.OK),null);

		erase.setEnabled(true);
		theApp.releaseObject(request);

	}	

	@Override
	protected void confirmedClicked(long tag)
	{
		// Tag 1 is the 403 sign-in dialog: confirming signs out and opens MyAccount with
		// InvalidPassword set, without allowing resume.
		if(tag == 1)			//sign out
		{
			theApp.signOut();
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("InvalidPassword", true);
			startNonResumableActivity(MyAccount.class, extras, true);
		}
		
	}	
	
	// the following are required by AsynchWebRequest callback, but are not used.
	@Override
	public String asyncWebRequestGetPostData(AsyncWebRequest request) { return null; }
	@Override
	public Object asyncWebRequestParseJsonResponse(AsyncWebRequest request,String content) { return null;	}

}
