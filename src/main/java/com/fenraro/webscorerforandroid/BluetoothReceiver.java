package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenraro.llrplib.DataBuffer;

import java.util.ArrayList;

/**
* Bluetooth Receiver implementation.
* This class handles receiving Bluetooth connections initiated on the Source device.
* If the source is sending Race data, this receiver creates a race from the data received, and returns it
*      to the listener.onReceiveCompleted function.
* If the source is sending partial results, this receiver implements a partner solution where it requests partial results from
*      the source, then sends back a status to the source, indicating whether any taps were synced.
*/
public class BluetoothReceiver extends DialogFragment {
    private FenraroApplication theApp;

    // Data type.  Used to control how the dialog works and to format the content correctly
    static public final int DATA_TYPE_RACE = 0;
    static public final int DATA_TYPE_PARTIAL_RESULTS = 1;
    static public final int DATA_TYPE_MERGE_STARTLIST = 2;
    static public final int DATA_TYPE_MERGE_RESULTS = 3;

    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface BluetoothReceiverListener {
        void onReceiveCompleted(BluetoothReceiver sender, Object object);
        void onDialogNegativeClick(BluetoothReceiver dialog);
        Activity getActivity(BluetoothReceiver dialog);
    }

    // Use this instance of the interface to deliver action events
    private BluetoothReceiverListener listener;

    private BluetoothManager bluetoothManager;
    private EventHandler eventHandler;
    private boolean retainedInstance;

    private boolean cancelled;
    private String errorMessage;
    private Race race;
    private int dataType;
    private Race.UseAs usage;

    private TextView prompt;
    private TextView titleView;

    /**
     * The arguments go in a Bundle so they survive the fragment being re-created.
     */
    public static BluetoothReceiver newInstance(String title, int dataType, Race.UseAs usage) {
        BluetoothReceiver frag = new BluetoothReceiver();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("DataType", dataType);
        args.putInt("Usage", usage.toInteger());

        frag.setArguments(args);
        return frag;
    }

    public BluetoothReceiverListener getListener() {
        return listener;
    }

    public void setListener(BluetoothReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("BR","onAttach(Activity)");
        super.onAttach(activity);
        attach(activity);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("BR","onAttach(Context)");
        super.onAttach(context);
        attach(context);
    }

    private void attach(Context context) {

        // Both onAttach overloads can run for the same attach, so this guard keeps initialization
        // to once.
        if (bluetoothManager != null) return;

        try {
            // Get Fenraro App object
            theApp = FenraroApplication.getInstance();

            initBluetoothManager();

            // Check that the activity is using our interface
            listener = (BluetoothReceiverListener) context;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, just log it
            Log.d("BTRCV","Activity does not implement BluetoothReceiverListener interface");
        }

    }

    private static final String RETAIN_KEY = "BluetoothReceiver_BluetoothManager";

    private void initBluetoothManager() {
        /* Once we open a bluetooth connection, it cannot be canceled.  So we will store the object
        so it can be retrieved if we need to have this fragment re-created.
        * If a previous object is retained, retrieve it and attach its event handler to this instance
         */

        bluetoothManager = (BluetoothManager) theApp.findObject(RETAIN_KEY);
        // A manager retained by an earlier instance of this dialog means a connection may already
        // be open. The new fragment reuses it and redirects the existing handler to itself.
        if (bluetoothManager == null) {
            bluetoothManager = new BluetoothManager();
            eventHandler = new EventHandler(this);
            theApp.retainObject(RETAIN_KEY,bluetoothManager);
        } else {
            retainedInstance = true;
            eventHandler = (EventHandler) bluetoothManager.getEventHandler();
            eventHandler.setBluetoothReceiver(this);
        }

        errorMessage = "";
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        theApp = FenraroApplication.getInstance();

        Bundle args = getArguments();
        this.dataType = args.getInt("DataType",BluetoothReceiver.DATA_TYPE_RACE);
        // Missing arguments fall back to race data used as-is.
        this.usage = Race.UseAs.fromInteger(args.getInt("Usage",Race.UseAs.AsIs.toInteger()));

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.bluetoothreceiver, null);
        builder.setView(dialog);

        View v = inflater.inflate(R.layout.alertheader,null);
        TextView titleView = v.findViewById(R.id.title);
        titleView.setText(args.getCharSequence("Title"));
        builder.setCustomTitle(v);

        this.titleView = dialog.findViewById(R.id.title);
        if (dataType == DATA_TYPE_PARTIAL_RESULTS) {
            this.titleView.setText(R.string.tap_send);
        } else if (dataType == DATA_TYPE_MERGE_STARTLIST) {
            this.titleView.setText(R.string.tap_merge_send);
        } else if (dataType == DATA_TYPE_MERGE_RESULTS) {
            this.titleView.setText(R.string.tap_merge_results_send);
        }

        prompt = dialog.findViewById(R.id.prompt);

        builder.setNegativeButton(getResources().getString(R.string.Cancel), (dialog1, which) -> {
            cancelled = true;
            if (listener != null) listener.onDialogNegativeClick(BluetoothReceiver.this);
            if (bluetoothManager != null) {
                bluetoothManager.close();
            }
            // Releasing the retained manager makes the next dialog start with a fresh one instead
            // of a closed connection.
            theApp.releaseObject(RETAIN_KEY);
            dialog1.dismiss();
        });

        // Create the AlertDialog object and return it
        AlertDialog dlg = builder.create();
        // Touching outside must not close the dialog, because the connection can only be ended
        // through Cancel or the Back key.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnShowListener(dialog12 -> {
            ((AlertDialog)dialog12).getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
            ((AlertDialog)dialog12).getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(null,Typeface.BOLD);
        });

        // Only a newly created manager starts accepting; a retained one is already listening or
        // connected.
        if (!retainedInstance) {
            if (bluetoothManager != null) bluetoothManager.accept(eventHandler);
        }

        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled = true;
        if (listener != null) listener.onDialogNegativeClick(BluetoothReceiver.this);
        if (bluetoothManager != null) {
            bluetoothManager.close();
        }
        theApp.releaseObject(RETAIN_KEY);
    }

    @Override
    public void dismiss() {
        theApp.releaseObject(RETAIN_KEY);
        // The handler can finish a transfer after the fragment was detached, so the superclass
        // dismiss only runs while it is still added.
        if (isAdded() && getFragmentManager() != null) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        theApp.releaseObject(RETAIN_KEY);
        if (isAdded() && getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * Static handler that survives fragment re-creation through the retained manager; its receiver
     * reference is swapped in initBluetoothManager.
     */
    static class EventHandler extends Handler {
        private BluetoothReceiver bluetoothReceiver;
        private int totalLength;
        private int count;
        private DataBuffer data;

        public void setBluetoothReceiver(BluetoothReceiver dialog) {
            this.bluetoothReceiver = dialog;
        }

        public EventHandler(BluetoothReceiver dialog) {
            this.bluetoothReceiver = dialog;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int evt = msg.what;

            switch (evt) {
                case BluetoothManager.BTM_MSG_CONNECTED: // connection started
                    // State is reset per connection so bytes from an earlier transfer never mix
                    // into this one.
                    count = 0;
                    data = new DataBuffer(4096);
                    // In partial-results mode the receiver speaks first: the source only sends its
                    // results after this request.
                    if (bluetoothReceiver.dataType == DATA_TYPE_PARTIAL_RESULTS) bluetoothReceiver.requestPartialResults();
                    bluetoothReceiver.prompt.setText(R.string.receiving_data);
                    break;

                case BluetoothManager.BTM_MSG_RECEIVED_DATA: // data chunk received
                    byte[] bytes = (byte[]) msg.obj;
                    data.put(bytes, 0, msg.arg1);
                    // The first chunk of a connection must carry at least four bytes: its leading
                    // int is the total transfer length in bytes, and count includes those header
                    // bytes.
                    if (count == 0) totalLength = data.getInt(0);
                    count += msg.arg1;
                    // Completion is by byte count, not message count. For example, a totalLength
                    // of 10000 arriving as chunks of 4096, 4096 and 1808 completes on the third
                    // chunk.
                    if (count >= totalLength) {
                        bluetoothReceiver.prompt.setText(R.string.processing_data);
                        if (bluetoothReceiver.dataType != DATA_TYPE_PARTIAL_RESULTS) {
                            bluetoothReceiver.receiveRaceComplete(data);
                        } else {
                            bluetoothReceiver.receivePartialResults(data);
                        }
                    }

                    break;

                case BluetoothManager.BTM_MSG_ERROR: // transfer done
                    bluetoothReceiver.dismissAllowingStateLoss();
                    break;

                case 303: // status request
                    Bundle b = msg.getData();
                    // A missing bundle or key counts as sequence 0, which reports "nothing
                    // synced".
                    int lastTapSequence = b != null ? b.getInt("LastSequence", 0) : 0;
                    bluetoothReceiver.sendStatus(lastTapSequence);
                    break;
            }
        }
    }

    /**
     * Race completion:
     *  Build a Race from data provided
     *  Alert the waiting listener
     *  Send back a DONE message
     */
    public void receiveRaceComplete(DataBuffer data) {
        PeerSerializer serializer = new PeerSerializer();
        // Deserialization reads from offset 0, so the serializer sees the length header too.
        data.position(0);
        race = serializer.deserializeRace(data, usage);
        if (race != null) {
            // The previous copy of the race is deleted only when the received race replaces it.
            // Collecting splits and both merge modes keep the old race.
            if (usage != Race.UseAs.CollectSplits && usage != Race.UseAs.MergeStartlist && usage != Race.UseAs.MergeResults && serializer.getOldRace() != null) {
                Race.deleteRace(serializer.getOldRace());
            }
        } else {
            errorMessage = serializer.getError();
        }
        // The source is told the transfer is done even when deserialization failed; the listener
        // then receives a null race and getError() holds the reason.
        bluetoothManager.done();
        if (listener != null) listener.onReceiveCompleted(BluetoothReceiver.this, race);
        dismissAllowingStateLoss();
    }

    public void requestPartialResults() {
        PeerSerializer serializer = new PeerSerializer();

        RaceTimer rt = theApp.getRaceTimer();
        DataBuffer data = serializer.buildMergeRequest(theApp.getCurrentRace(), 0, rt.lastTapSequence());
        // Only the bytes written so far (up to the current position) are sent, not the whole
        // backing array.
        bluetoothManager.sendData(data.getBuffer().array(), 0, data.position());
    }

    public void receivePartialResults(DataBuffer data) {
        Race race = theApp.getCurrentRace();
        PeerSerializer serializer = new PeerSerializer();
        data.position(0);
        ArrayList<PartialResult> prl = serializer.deserializePartialResults(race,data);

        int lastTapSequence = theApp.getRaceTimer().syncTapsFromPartialResults(prl);

        sendStatus(lastTapSequence);
    }

    public void sendStatus(int lastTapSequence) {
        // The listener gets an Integer here but a Race (or null) from receiveRaceComplete, so it
        // has to tell the two apart by type.
        if (listener != null) listener.onReceiveCompleted(BluetoothReceiver.this, lastTapSequence);

        PeerSerializer serializer = new PeerSerializer();
        // The status code is 0 when at least one tap was synced (sequence > 0), otherwise 1.
        DataBuffer data = serializer.buildMergeStatusResponse(theApp.getCurrentRace(),lastTapSequence > 0 ? 0 : 1);
        bluetoothManager.sendData(data.getBuffer().array(), 0, data.position());
        bluetoothManager.done();
        dismissAllowingStateLoss();
    }

    public Race getRace() {
        return race;
    }

    public void setRace(Race newRace) {
        this.race = newRace;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getError() {
        return errorMessage;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
