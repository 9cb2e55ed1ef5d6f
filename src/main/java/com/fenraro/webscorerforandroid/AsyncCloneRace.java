/*
 * Clones a Race on a background thread and hands the copy to an AsyncCloneRaceCallback on the main
 * thread. Callers must set withResults and reuseGuid before execute(), because doInBackground
 * reads them when it calls Race.clone. onPostExecute marks the task complete and passes the clone
 * to the delegate, or null when the status is non-zero. The source race can still be read through
 * getSource after the run.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;

public class AsyncCloneRace extends AsyncTask<Race, Void, Integer>{

	interface AsyncCloneRaceCallback
	{
		void asyncCloneRaceCompleted(AsyncCloneRace task, Race clone);
	}
	
	private AsyncCloneRaceCallback 	delegate;
	private Race 					source, clone;
	private boolean 				complete, reuseGuid, keepDns;
	//include results?
	private boolean 				withResults;

	public AsyncCloneRace(AsyncCloneRaceCallback delegate) {
		super();
		this.delegate = delegate;
		this.withResults = false;
		this.complete = false;
	}
	@Override
	protected Integer doInBackground(Race... params) {
		int status = 0;
		
		this.source = params[0];
		// With reuseGuid set, the clone gets the source's own guid; otherwise null is passed in
		// its place.
		this.clone = source.clone(withResults, reuseGuid ? this.source.getGuid() : null);
		
		return status;
	}
	@Override
	protected void onPostExecute(Integer status)
	{
		//error occurred?
		if (status != 0)
		{
			clone = null;
		}
		// complete is set before the callback, so a delegate that checks isComplete on the task
		// already sees true.
		complete = true;
		
		//now delegate method will be called on the main thread
		delegate.asyncCloneRaceCompleted(this, clone);
	}
	public Race getSource() {
		return source;
	}
	public boolean isWithResults() {
		return withResults;
	}
	public void setWithResults(boolean withResults) {
		this.withResults = withResults;
	}
	public void setDelegate(AsyncCloneRaceCallback delegate)
	{
		this.delegate = delegate;
	}
	public boolean isComplete() {
		return complete;
	}
	public boolean isReuseGuid() {
		return reuseGuid;
	}
	public void setReuseGuid(boolean reuseGuid) {
		this.reuseGuid = reuseGuid;
	}
	public boolean isKeepDns() {
		return keepDns;
	}
	public void setKeepDns(boolean keepDns) {
		this.keepDns = keepDns;
	}
}
