/*
 * Looks up races for a month and year in the application database on a background thread and
 * delivers the list to an AsyncDatabaseQueryCallback on the main thread.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;

import java.util.ArrayList;

public class AsyncDatabaseQuery extends AsyncTask<Integer, Void, Integer> {

	interface AsyncDatabaseQueryCallback
	{
		void asyncDatabaseQueryCompleted(ArrayList<Race> races);
	}
	
	private final AsyncDatabaseQueryCallback 	delegate;
	private ArrayList<Race>						races;

	public AsyncDatabaseQuery(AsyncDatabaseQueryCallback delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		int status = 0;

		// execute() needs at least month and year; if no third argument is given, the league id is
		// 0.
		int month = params[0], year = params[1], leagueId = params.length >= 3 ? params[2] : 0;
		
		FenraroApplication application = FenraroApplication.getInstance();
		
		// The lookup is limited to the account id currently held by FenraroApplication.
		races = application.getDatabase().findRaces(month, year, leagueId, application.getAccountId());
		
		return status;
	}
	
	@Override
	protected void onPostExecute(Integer status)
	{
		//error occurred?
		if (status != 0)
			races.clear();
		
		//now delegate method will be called on the main thread
		this.delegate.asyncDatabaseQueryCompleted(races);
	}

}
