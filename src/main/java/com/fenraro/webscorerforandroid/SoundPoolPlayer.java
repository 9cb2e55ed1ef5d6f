/*
 * Loads six short sounds into one SoundPool, using 48 kHz versions when the device reports a 48000
 * Hz output rate, and plays them on demand. Loading is asynchronous: a listener counts load
 * callbacks whatever their status, and each play method does nothing until six have arrived.
 * playBeep maps a countdown second to silence, a short beep or a long beep, and longBeep plays at
 * most longBeepCount times until a short beep resets it. Timed repeats go through a lazily created
 * Handler running PlaySoundRunnable, and release cancels them and frees the pool.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

public class SoundPoolPlayer
{
    /**
     * Must equal the number of load calls in the constructor, or the play methods never pass their
     * check.
     */
    private final int SOUND_FILE_COUNT = 6;

    private SoundPool soundPool;
    private final int beepId, longBeepId, clickId, chimeId, fuzzyBeepId, silenceId;
    private int nCompleted = 0;
    /**
     * Limit on long beeps between short beeps, with nLongBeeps counting those already played; a
     * repeated zero-second call beeps only once at the default of 1.
     */
    private int longBeepCount = 1;
    private int nLongBeeps = 0;
    private Handler handler;

    public SoundPoolPlayer(Context context)
    {
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean is48K = false;
        if (audioMgr != null)
        {
            String sampleRate = audioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            is48K = sampleRate != null && sampleRate.equalsIgnoreCase("48000");
        }

        // Up to three sounds can overlap, played on the notification stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_NOTIFICATION, 0);
        soundPool.setOnLoadCompleteListener((soundPool1, sampleId, status) -> nCompleted++);

        if ( is48K) {
            Log.d("SPP", "Using 48k sample rate");
            beepId = soundPool.load(context, R.raw.beep_48k, 1);
            longBeepId = soundPool.load(context, R.raw.longbeep_48k, 1);
            clickId = soundPool.load(context, R.raw.tock_48k, 1);
            chimeId = soundPool.load(context, R.raw.chimebell_48k, 1);
            fuzzyBeepId = soundPool.load(context, R.raw.fuzzybeep_48k, 1);
            silenceId = soundPool.load(context, R.raw.silence_48k, 1);
        }else{
            beepId = soundPool.load(context, R.raw.beep, 1);
            longBeepId = soundPool.load(context, R.raw.longbeep, 1);
            clickId = soundPool.load(context, R.raw.tock, 1);
            chimeId = soundPool.load(context, R.raw.chimebell, 1);
            fuzzyBeepId = soundPool.load(context, R.raw.fuzzybeep, 1);
            silenceId = soundPool.load(context, R.raw.silence, 1);
        }
    }

    public int getLongBeepCount() { return longBeepCount; }
    public void setLongBeepCount(int count)
    {
        longBeepCount = count;
    }

    public void playBeep(long nSeconds)
    {
        // For example, 6 plays silence, 3 plays a short beep, and 0 or a negative value plays the
        // long beep.
        if (nSeconds > 5)
            playSilence();
        else if (nSeconds > 0)
            beep();
        else
            longBeep();
    }

    public void beep()
    {
        // Resets the long beep count so the next countdown's final long beep can play.
        nLongBeeps = 0;
        if (nCompleted >= SOUND_FILE_COUNT)
            soundPool.play(beepId, 1, 1, 1, 0, 1);
    }

    public void playLongBeep()
    {
        if (nCompleted >= SOUND_FILE_COUNT)
            soundPool.play(longBeepId, 1, 1, 1, 0, 1);
    }

    public void playLongBeep(long interval, int count)
    {
        // Plays the long beep count times, interval ms apart: interval 500 and count 3 give plays
        // at 0, 500 and 1000 ms. The Handler is created on the first call's thread.
        if (nCompleted >= SOUND_FILE_COUNT && count > 0)
        {
            PlaySoundRunnable runnable = new PlaySoundRunnable(longBeepId, interval, count);
            if ( handler == null)
                handler = new Handler();
            handler.post(runnable);
        }
    }

    public void longBeep()
    {
        if (nCompleted >= SOUND_FILE_COUNT && nLongBeeps < longBeepCount) {
            soundPool.play(longBeepId, 1, 1, 1, 0, 1);
            nLongBeeps++;
        }
    }

    public void click()
    {
        if (nCompleted >= SOUND_FILE_COUNT)
            soundPool.play(clickId, 1, 1, 1, 0, 1);
    }

    public void chimeBell()
    {
        if (nCompleted >= SOUND_FILE_COUNT)
            soundPool.play(chimeId, 1, 1, 1, 0, 1);
    }

    public void fuzzyBeep()
    {
        if (nCompleted >= SOUND_FILE_COUNT)
            soundPool.play(fuzzyBeepId, 1, 1, 1, 0, 1);
    }

    public void playSilence()
    {
        if ( nCompleted >= SOUND_FILE_COUNT)
            soundPool.play(silenceId, 1, 1, 1, 0, 1);
    }

    public void release()
    {
        // Zeroing nCompleted makes every later play call return before it reaches the null pool;
        // pending repeats are removed first.
        nCompleted = 0;
        nLongBeeps = 0;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        soundPool.release();
        soundPool = null;
    }

    public class PlaySoundRunnable implements Runnable
    {
        private int soundId;
        private long timeout;
        private int count;

        public PlaySoundRunnable(int soundId, long timeout, int count)
        {
            this.soundId = soundId;
            this.timeout = timeout;
            this.count = count;
        }

        public void run()
        {
            // Plays, then reposts itself until the decremented count reaches 0, so count plays
            // happen in total.
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
            if (--count > 0)
                handler.postDelayed(this, timeout);
        }
    }
}
