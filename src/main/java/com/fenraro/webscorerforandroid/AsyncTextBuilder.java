/*
 * Converts a Race to delimited text on a background thread with a fresh TextBuilder and passes the
 * text to an AsyncTextBuilderCallback on the main thread. When taps were set, only those taps are
 * written through tapsToString. Otherwise the whole race goes through raceToString, with results
 * included when the constructor flag is true. A null text leaves the builder's error message in
 * error, which the delegate can read from the task.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;

import java.util.ArrayList;

public class AsyncTextBuilder extends AsyncTask<Race, Void, Integer> {

	interface AsyncTextBuilderCallback
	{
		void asyncTextBuilderCompleted(AsyncTextBuilder task, String text);
	}
	
	private char						    delimiter;
	private TextBuilder					    textBuilder;
	private final 	AsyncTextBuilderCallback delegate;
	private 		String				    error;
	private 		String				    text;
	private 		ArrayList<Tap>		    taps;
	private 		int					    context;
	private final 	boolean				    results;
	
	public char getDelimiter() {
		return delimiter;
	}
	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}
	public AsyncTextBuilder(AsyncTextBuilderCallback delegate, boolean results) {
		super();
		this.results = results;
		this.delegate = delegate;
		// Tab is the default delimiter. setDelimiter must be called before execute(), because
		// doInBackground copies the value into the builder.
		this.delimiter = '\t';
	}

	@Override
	protected Integer doInBackground(Race... params) {
		int status = 0;
		
		// error is reset at the start of each run, so a message from an earlier run cannot outlive
		// a successful one.
		this.error = "";
		// Each run creates its own builder, which replaces any builder given through
		// setTextBuilder.
		this.textBuilder = new TextBuilder(FenraroApplication.getContext().getResources());
		this.textBuilder.setDelimiter(this.delimiter);
		
		//need to extract results?
		if (this.taps == null)
		{
			this.text = this.textBuilder.raceToString(params[0], this.results);
		}
		else
		{
			this.text = this.textBuilder.tapsToString(params[0], this.taps);
		}
		
		if (this.text == null)
			this.error = this.textBuilder.getErrorMessage();
		
		return status;
	}
	@Override
	protected void onPostExecute(Integer status)
	{
		//error occurred?
		if (status != 0)
			this.text = null;
		
		//now delegate method will be called on the main thread
		this.delegate.asyncTextBuilderCompleted(this, this.text);
	}
	public TextBuilder getTextBuilder() {
		return textBuilder;
	}
	public void setTextBuilder(TextBuilder textBuilder) {
		this.textBuilder = textBuilder;
	}
	public ArrayList<Tap> getTaps() {
		return taps;
	}
	public void setTaps(ArrayList<Tap> taps) {
		this.taps = taps;
	}
	public int getContext() {
		return context;
	}
	public void setContext(int context) {
		this.context = context;
	}
	public String getError() {
		return error;
	}

}
