/*
 * Saves a list of Racer objects on a background thread, passing the same saveOption flag to each,
 * then reports back on the main thread. With a delegate, the callback receives the task and
 * whatever Race was set through setRace. Without one, the task asks FenraroApplication to release
 * it from its object store, under the key given to setKey, or under the task itself when no key
 * was set.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;

import java.util.ArrayList;

public class AsyncSave extends AsyncTask<ArrayList<Racer>, Void, Integer> {

	private final AsyncSaveCallback 	delegate;
	private boolean complete, 			saveOption;
	private Race                        race;
	private String                      key;

	public AsyncSave(AsyncSaveCallback delegate) {
		super();
		this.delegate = delegate;
		complete = false;
		saveOption = false;
	}

	@SafeVarargs
    @Override
	protected final Integer doInBackground(ArrayList<Racer>... params) {
		int status = 0;
		// Only the first list passed to execute() is saved.
		ArrayList<Racer> racers = params[0];
		
		//save the racers referenced
		for(Racer r : racers)
		        r.save(saveOption);
		
		return status;
	}

	@Override
	protected void onPostExecute(Integer status)
	{
		// complete turns true before the callback or the release, so isComplete reports true from
		// then on.
		this.complete = true;
		//now delegate method will be called on the main thread
		if (delegate != null)
            delegate.asyncSaveCompleted(this, race);
		else
            //remove object from centralised reference store ready for gc
            FenraroApplication.getInstance().releaseObject(key != null ? key : this);
	}
	public Race getRace() {
		return race;
	}
	public void setRace(Race race) {
		this.race = race;
	}
	public boolean isComplete() {
		return complete;
	}
	public boolean isSaveOption() {
		return saveOption;
	}
	public void setSaveOption(boolean saveOption) {
		this.saveOption = saveOption;
	}
	public void setKey(String key)
	{
	    this.key = key;
	}
	
    public interface AsyncSaveCallback
	{
		void asyncSaveCompleted(AsyncSave task, Race race);
	}
}
