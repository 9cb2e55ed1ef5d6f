/*
 * Dialog that scans the addresses sharing the first three octets of the device's IP, on a port
 * that defaults to 5084, for RFID readers or photocells (as chosen by scanReader), and lists the
 * hosts found. Start adds a headless IpScanner fragment tagged "scanfragment", with this dialog as
 * delegate, beginning at an address carried over from the previous scan. The scanner's callbacks
 * post progress and found hosts to the UI thread. Because the scanner lives in the fragment
 * manager, onStart and scan reattach to one that is already running. OK and Cancel stop and remove
 * the scanner before notifying the listeners.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ScanFragment extends DialogFragment implements IpScanner.ScannerDelegate {

    private TextView progress;
    private  TextView progressLabel;
    private TextView scanNotes;
    private Button start;
    private Button stop;
    private ListView readers;
    private IpScanner scanner;
    private DialogInterface.OnDismissListener listener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Hosts found so far, kept unique ignoring case; this is the data the list adapter shows.
     */
    protected ArrayList<String> readerAddress;
    protected boolean scanReader = true;
    /**
     * When false, the list is hidden and every scan restarts at address 1.
     */
    protected boolean multiScan = true;
    private ReaderListAdapter listAdapter;
    /**
     * Last octet where the next scan begins, carried between scans; any value above 254 is reset
     * to 1 when a scan starts.
     */
    private int startAddress;
    /**
     * Protected, so subclasses can scan another port.
     */
    protected int port = 5084;

    public DialogInterface.OnDismissListener getListener() {
        return listener;
    }

    public void setListener(DialogInterface.OnDismissListener listener) {
        this.listener = listener;
    }

    public DialogInterface.OnCancelListener getCancelListener() {
        return cancelListener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (scanReader)
            builder.setMessage(getString(R.string.scan_reader));
        else
            builder.setMessage(getString(R.string.scan_photocell));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.ipscanner, null);
        builder.setView(view);
        Resources r = getResources();
        // Add action buttons
        builder.setPositiveButton(r.getString(R.string.OK),
                (dialog, id) -> {
                    onOkClicked(dialog);
                });
        builder.setNegativeButton(r.getString(R.string.Cancel),
                (dialog, id) -> {
                    onCancelClicked(dialog);
                });

        // The results and the start address are reset each time the dialog is created.
        readerAddress = new ArrayList<>();
        startAddress = 1;

        scanNotes = (TextView) view.findViewById(R.id.scannote);
        if (!scanReader)
        {
            scanNotes.setText(R.string.photocell_scan_help_text);
        }
        progressLabel = (TextView) view.findViewById(R.id.progress_label);
        progress = (TextView) view.findViewById(R.id.progress);
        start = (Button) view.findViewById(R.id.startscan_btn);
        stop = (Button) view.findViewById(R.id.stopscan_btn);
        readers = (ListView) view.findViewById(R.id.readers);

        listAdapter = new ScanFragment.ReaderListAdapter();
        // The header is added as not selectable.
        readers.addHeaderView(getHeaderView(readers), null, false);
        readers.setAdapter(listAdapter);

        if (!multiScan)
        {
            readers.setVisibility(View.GONE);
        }
        start.setOnClickListener(view1 -> {
            progressLabel.setText(R.string.scanning_address);
            progressLabel.setVisibility(View.VISIBLE);
            scan();
        });

        stop.setOnClickListener(view12 -> {
            progressLabel.setVisibility(View.INVISIBLE);
            progress.setText("");
            if (scanner != null)
                scanner.stop();
        });

        // Create the AlertDialog object and return it
        AlertDialog alertDialog =  builder.create();
        // Outside taps are ignored because the listeners and the scanner cleanup run only from the
        // OK and Cancel buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public  void onStart()
    {
        super.onStart();

        FragmentManager fm = getFragmentManager();
        // A scanner still held by the fragment manager, for example across recreation, gets this
        // dialog as its delegate again and the buttons show it as running.
        scanner = (IpScanner)fm.findFragmentByTag("scanfragment");
        if (scanner != null){
            scanner.setDelegate(this);
            setButtonStateRunning();
        }else{
            setButtonStateStopped();
        }

    }

    protected void onOkClicked(DialogInterface dialog)
    {
        if (scanner != null) {
            scanner.stop();
            removeScannerFragment();
        }
        if (listener != null)
            listener.onDismiss(dialog);
        dialog.dismiss();
    }

    protected void onCancelClicked(DialogInterface dialog)
    {
        if (scanner != null) {
            scanner.stop();
            removeScannerFragment();
        }

        // The cancel listener takes precedence; the dismiss listener is used only when no cancel
        // listener is set.
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
        else if (listener != null)
            listener.onDismiss(dialog);
        dialog.dismiss();
    }

    private void scan()
    {
        FragmentManager fm = getFragmentManager();
        scanner = (IpScanner)fm.findFragmentByTag("scanfragment");
        // If a scanner is already running, it only gets this dialog as delegate again and no new
        // scan starts.
        if (scanner == null) {
            FragmentTransaction fragmentTran = fm.beginTransaction();
            scanner = new IpScanner();
            scanner.setDelegate(this);
            fragmentTran.add(scanner, "scanfragment");
            fragmentTran.commit();

            String hostAddress = RaceUtils.localIPAddress();

            // With no local IP assigned, the hotspot address is used instead.
            if( hostAddress.compareTo("0.0.0.0") == 0)
                hostAddress = RaceUtils.hotspotAddress();

            int pos = hostAddress.lastIndexOf('.');
            // A scan that starts at 1 clears earlier results; a continued scan appends to them.
            if (startAddress > 254 || !multiScan)//if last port was 254 then restart at 1
                startAddress = 1;
            if (startAddress == 1) {
                readerAddress.clear();
            }
            Log.d("scan", String.format("Port %d", port));
            scanner.start(hostAddress.substring(0, pos), port, startAddress);
        }else{
            scanner.setDelegate(this);
        }

        setButtonStateRunning();
    }

    private void removeScannerFragment()
    {
        if (scanner == null)
            return;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTran = fm.beginTransaction();
        fragmentTran.remove(scanner);
        // Allowing state loss keeps the removal from throwing when it runs after the activity's
        // state has been saved.
        fragmentTran.commitAllowingStateLoss();
        scanner = null;
    }

    private void setButtonStateRunning()
    {
        // The buttons belong to this dialog's view, so nothing is touched once the fragment is
        // detached.
        if (getActivity() == null)
            return;

        start.setEnabled(false);
        stop.setEnabled(true);
        start.setTextColor(getResources().getColor(R.color.gray));
        stop.setTextColor(getResources().getColor(R.color.white));
    }

    private void setButtonStateStopped()
    {
        if (getActivity() == null)
            return;

        start.setEnabled(true);
        stop.setEnabled(false);
        start.setTextColor(getResources().getColor(R.color.white));
        stop.setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public void onScanAddress(IpScanner ipScanner, String address) {
        if (getActivity() == null)
            return;

        final String scanAddress = address;
        // The progress text is updated on the UI thread.
        getActivity().runOnUiThread(() -> progress.setText(scanAddress));
    }

    @Override
    public boolean onHostFound(IpScanner scanner, String host) {
        Log.d("onHostFound", "Found host "+host);
        return false;
    }

    @Override
    public boolean onActiveHostFound(IpScanner ipScanner, String host) {
        if (getActivity() == null)
            return true;

        Log.d("onHostFound", "Active host "+host);
        // In multi-scan mode the next scan resumes after the scanner's end address; for example,
        // an end of 120 gives 121.
        if (multiScan)
            startAddress = ipScanner.getEndAddress()+1;
        else
            startAddress = 1;

        // The list is changed on the UI thread only, where the list view's adapter reads it.
        getActivity().runOnUiThread(() -> {
            boolean addedAddress = false;
            // Hosts are compared ignoring case, so the same host reported twice appears once.
            for(String addr : readerAddress) {
                if (addr.equalsIgnoreCase(host))
                {
                    addedAddress = true;
                    break;
                }
            }
            if (!addedAddress)
            {
                readerAddress.add(host);
            }
            if (scanReader)
                progressLabel.setText(R.string.found_reader);
            else
                progressLabel.setText(R.string.found_photocell);

            listAdapter.dataSetChanged();
        });
        return true;
    }

    @Override
    public void onScanCompleted(IpScanner ipScanner, boolean autoConnected) {

        if (getActivity() == null)
        {
            // When detached, only the reference is dropped; the scanner fragment is not removed.
            scanner = null;
            return;
        }

        if (ipScanner == null)
            return;
        ipScanner.setDelegate(null);

        // Runs after the additions that onActiveHostFound posted, so the size counts them.
        getActivity().runOnUiThread(() -> {
            // The scan restarts at 1 when nothing was found or the scanner ended at 254. For
            // example, an end of 100 with results gives 101, and an end of 254 gives 1.
            if (readerAddress.size() == 0 || ipScanner.getEndAddress() == 254)
                startAddress = 1;
            else
                startAddress = ipScanner.getEndAddress()+1;
            // The activity can detach between posting and running, so this is checked again.
            if (getActivity() == null)
                return;

            removeScannerFragment();
            setButtonStateStopped();
            listAdapter.dataSetChanged();
            // The not-found message appears only when the list is empty and the scanner did not
            // auto-connect.
            if ((readerAddress == null || readerAddress.size() == 0)
                    && !autoConnected){
                if (scanReader)
                    progressLabel.setText(R.string.reader_not_found);
                else
                    progressLabel.setText(R.string.photocell_not_found);

                progress.setText("");
            }
        });
        Log.d("onScanCompleted", "Scan completed");
    }

    public View getHeaderView(ViewGroup parent)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View rowview =  inflater.inflate(R.layout.simpleheader, parent, false);
        TextView textView = (TextView) rowview.findViewById(R.id.headerview);
        textView.setText(R.string.readeraddress);
        return rowview;
    }

    public class ReaderListAdapter extends ListViewAdapter
    {
        public ReaderListAdapter()
        {
        }

        @Override
        public int getCount() {
            return readerAddress.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return readerAddress.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String itemAddress = (String)getItem(position);
            // A fresh row is inflated on every call, which requires the fragment to be attached to
            // an activity.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View rowview =  inflater.inflate(R.layout.simplerow, parent, false);

            TextView textView = (TextView) rowview.findViewById(R.id.rowview);
            textView.setText(itemAddress);
            return rowview;
        }

    }
}
