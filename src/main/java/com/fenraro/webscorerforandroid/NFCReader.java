/*
 * Reads NFC tags through Android foreground dispatch and reports each read to a RaceTimer as a
 * local detection. initNfc must run first: it gets the adapter and builds the pending intent,
 * intent filters and tech lists that enableForegroundDispatch passes on. The activity then
 * forwards each new intent to onNewIntent. A tag is identified by its hardware UID or, when
 * race.bibIsChipId() is true, by the text of its first NDEF record. Reads for a known racer are
 * dropped when isValidLapTime rejects the current time. stop clears the adapter, race and timer,
 * after which enable and disable do nothing.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;

public class NFCReader
{
    private final Activity activity;
    private NfcAdapter nfcAdapter;
    // kept for enableForegroundDispatch
    private IntentFilter[] nfcIntentFilters;
    private PendingIntent pendingIntent;
    private Race race;
    private RaceTimer raceTimer;
    private String[][] techLists;

    public NFCReader(Activity activity, Race race)
    {
        this.activity = activity;
        this.race = race;
    }

    public boolean isEnabled()
    {
        // True only between a successful initNfc and stop.
        return nfcAdapter != null;
    }

    public void enableForegroundDispatch()
    {
        // Copied to a local so the null check and the call see the same adapter.
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, nfcIntentFilters, techLists);
    }

    public void disableForegroundDispatch()
    {
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Returns false when no timer is given, no adapter exists or the pending intent can't be
     * created.
     */
    public boolean initNfc(RaceTimer raceTimer)
    {
        this.raceTimer = raceTimer;
        boolean valid = false;
        if (raceTimer == null)
            return false;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null)
        {
            // keep the screen on while reading tags
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try
            {
                // Create a PendingIntent object so the Android system can
                // populate it with the details of the tag when it is scanned.
                pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            } catch (Exception ex)
            {
                Log.d("InitNFC", ex.toString());
                return false;
            }
            IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try
            {
                ndefDetected.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e)
            {
                Log.d("RaceFinish", e.toString());
            }
            nfcIntentFilters = new IntentFilter[]{ndefDetected, new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
            techLists = new String[][]
                    {
                            new String[]
                                    {
                                            NfcA.class.getName(),
                                            NfcB.class.getName(),
                                            NfcF.class.getName(),
                                            NfcV.class.getName(),
                                            IsoDep.class.getName()
                                    }
                    };
        }
        if (nfcAdapter != null)
            valid = true;
        return valid;
    }

    public void stop()
    {
        Log.d("NFCReader", "stop");
        // Undoes the keep-screen-on flag set in initNfc.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        nfcAdapter = null;
        race = null;
        raceTimer = null;
    }

    public void onNewIntent(Intent intent)
    {
        // Captured before parsing, so the detection time is the arrival time in ms since the
        // epoch.
        long now = System.currentTimeMillis();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
        {
            Log.d("NewIntent", "Tag detected");
            // When the bib is not the chip id, the tag's hardware UID is hex-encoded and used as
            // the key.
            if (!race.bibIsChipId())
            {
                // get the tag id
                byte[] uid = tag.getId();
                String tagId = RaceUtils.bytesToHexString(uid);
                Racer racer = null;
                if (tagId != null)
                {
                    Log.d("NewIntent", String.format("Tag Id:%s", tagId));
                    // find racer
                    racer = race.findRacerByTag(tagId);
                }
                // don't record if this is a too-soon... false detect
                if ((racer == null) || (racer.isValidLapTime(now)))
                    raceTimer.tagDetected(tagId, now, racer, "local", 0, 0, 0, -1, null);
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
            {
                // get all messages on tag
                Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if ((rawMessages != null) && (rawMessages.length > 0))
                {
                    NdefMessage[] messages = new NdefMessage[rawMessages.length];
                    for (int index = 0; index < rawMessages.length; index++)
                        messages[index] = (NdefMessage) rawMessages[index];
                    // Only the first record of the first message is read.
                    NdefRecord[] records = messages[0].getRecords();
                    if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN)
                    {
                        String tagId = readNdefText(records[0]);
                        Racer racer = null;
                        if (tagId != null)
                        {
                            Log.d("NewIntent", String.format("Tag Id:%s", tagId));
                            // find racer
                            racer = race.findRacerByTag(tagId);
                        }
                        // don't record if this is a too-soon... false detect
                        if ((racer == null) || (racer.isValidLapTime(now)))
                            raceTimer.tagDetected(tagId, now, racer, "local", 0, 0, 0, -1, null);
                    } else
                        Log.d("NewIntent", "no NdefRecord.TNF_WELL_KNOWN found");
                } else
                    Log.d("NewIntent", String.format("empty %s message", intent.getAction()));
            } else
                Log.d("NewIntent", "unknown action " + intent.getAction());
        }
    }

    /**
     * Decodes an NDEF Text payload. Bit 7 of the status byte selects UTF-16 instead of UTF-8, and
     * the low six bits give the language-code length, after which the text starts. Example: status
     * 0x02 followed by "en1234" decodes UTF-8 from offset 3, giving "1234". A decoding failure
     * returns null.
     */
    private String readNdefText(NdefRecord record)
    {
        String payloadString = null;
        byte[] payload = record.getPayload();
        // Get the Text Encoding
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        // Get the Language Code
        int languageCodeLength = payload[0] & 0x3f;
        try
        {
            payloadString = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        } catch (Exception e)
        {
        }
        return payloadString;
    }
}
