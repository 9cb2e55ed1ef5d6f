/*
 * Parses a delimited string into a Race on a background thread with a new TextParser and hands the
 * result to an AsyncTextParserCallback on the main thread. The delimiter defaults to a tab and
 * must be set before execute(), because doInBackground copies it into the parser.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;

public class AsyncTextParser extends AsyncTask<String, Void, Integer> {

	interface AsyncTextParserCallback
	{
		void asyncTextParserCompleted(AsyncTextParser task, Race template);
	}
	
	private TextParser					textParser;
	private final 	AsyncTextParserCallback delegate;
	private			Race				template;
	private 		String 				delimiter = "\t";
	
	public String getDelimiter() {
		return this.delimiter;
	}
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	public AsyncTextParser(AsyncTextParserCallback delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	protected Integer doInBackground(String... params) {
		int status = 0;
		
		// A parser set through setTextParser is replaced here. After the run, getTextParser
		// returns the parser that did the work.
		this.textParser = new TextParser();
		this.textParser.setDelimiter(this.delimiter);
		this.template = this.textParser.raceFromString(params[0]);
		
		return status;
	}

	@Override
	protected void onPostExecute(Integer status)
	{
		//error occurred?
		if (status != 0)
			this.template = null;
		
		//now delegate method will be called on the main thread
		this.delegate.asyncTextParserCompleted(this, this.template);
	}
	public TextParser getTextParser() {
		return textParser;
	}
	public void setTextParser(TextParser textParser) {
		this.textParser = textParser;
	}
}
