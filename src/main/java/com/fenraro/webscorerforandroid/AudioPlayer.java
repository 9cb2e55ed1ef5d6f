/*
 * Plays one of two beeps: a short one when the duration is positive and a long one otherwise. Each
 * MediaPlayer is created on first use and reused after that. close() releases both players, so the
 * next play creates them again, while reset() only stops playback.
 */
package com.fenraro.webscorerforandroid;

import android.media.MediaPlayer;
import android.util.Log;

public class AudioPlayer {

	private MediaPlayer shortBeep, longBeep;
	
	public AudioPlayer() {
		super();
	}
	public void close()
	{
		if (this.shortBeep != null)
		{
			this.shortBeep.reset();
			this.shortBeep.release();
			this.shortBeep = null;
		}
		if (this.longBeep != null)
		{
			this.longBeep.reset();
			this.longBeep.release(); 
			this.longBeep = null;
		}
	}
	public void reset()
	{
		if (this.shortBeep != null)
			this.shortBeep.stop();
		if (this.longBeep != null)
			this.longBeep.stop();
	}
	public void playAudibleBeep(long duration)
	{
		try{
			// play beep sound?
			if (duration > 0)
			{
				if (this.shortBeep == null)
				{
					this.shortBeep = MediaPlayer.create(FenraroApplication.getContext(), R.raw.beep);
				}
				else
				{
					// A reused player is stopped and prepared again, because a stopped MediaPlayer
					// cannot start again until it has been prepared.
					this.shortBeep.stop();
					this.shortBeep.prepare();
				}
				this.shortBeep.start();
			}
			else // play long beep sound?
			{
				if (this.longBeep == null)
				{
					this.longBeep = MediaPlayer.create(FenraroApplication.getContext(), R.raw.longbeep);
				}
				else
				{
					this.longBeep.stop();
					this.longBeep.prepare();
				}
				this.longBeep.start();
			}
		} catch(Exception ex){
			// Playback errors go only to the debug log, and the caller is never told.
			Log.d("BEEP", ex.toString());
		}
	}
}
