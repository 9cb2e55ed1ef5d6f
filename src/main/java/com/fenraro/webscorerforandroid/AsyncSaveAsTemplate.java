/*
 * Turns a Race into a template on a background thread through Race.saveAsTemplate and returns it
 * to an AsyncSaveAsTemplateCallback on the main thread. keepRaceId must be set before execute(),
 * since doInBackground reads it. raceContext is only stored and read back through its getter.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;

public class AsyncSaveAsTemplate extends AsyncTask<Race, Void, Integer> {

	interface AsyncSaveAsTemplateCallback
	{
		void asyncSaveAsTemplateCompleted(AsyncSaveAsTemplate task, Race template);
	}
	
	private AsyncSaveAsTemplateCallback 	delegate;
	private Race 					        template, raceContext;
	private boolean 				        complete, keepRaceId;

	public AsyncSaveAsTemplate(AsyncSaveAsTemplateCallback delegate) {
		super();
		this.delegate = delegate;
		this.keepRaceId = false;
		this.complete = false;
	}
	@Override
	protected Integer doInBackground(Race... params) {
		int status = 0;
		
		// Only the first race passed to execute() is converted.
		template = params[0].saveAsTemplate(keepRaceId);
		
		return status;
	}
	@Override
	protected void onPostExecute(Integer status)
	{
		//error occurred?
		if (status != 0)
			template = null;
		// complete is set before the callback, so the delegate already sees isComplete() as true.
		complete = true;
		
		//now delegate method will be called on the main thread
		delegate.asyncSaveAsTemplateCompleted(this, template);
	}
	public boolean isKeepRaceId() {
		return keepRaceId;
	}
	public void setKeepRaceId(boolean keepRaceId) {
		this.keepRaceId = keepRaceId;
	}
	public AsyncSaveAsTemplateCallback getDelegate() {
		return delegate;
	}
	public void setDelegate(AsyncSaveAsTemplateCallback delegate)
	{
		this.delegate = delegate;
	}
	public boolean isComplete() {
		return complete;
	}
	public Race getRaceContext() {
		return raceContext;
	}
	public void setRaceContext(Race raceContext) {
		this.raceContext = raceContext;
	}
}
