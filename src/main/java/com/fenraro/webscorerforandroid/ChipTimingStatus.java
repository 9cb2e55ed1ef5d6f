/*
 * Shows the state of the race's chip-timing reader and lets the user edit one time setting for it.
 * onCreateDialog registers a receiver for broadcasts whose action is the RFIDReader class name and
 * puts the reader, or else the Bluetooth NFC device, into debug mode. It then wires either the
 * suspend button or an NFC adapter-state receiver, depending on the timing system. Broadcasts
 * carrying a "status" extra refresh the display through updateStatus, and all others go to
 * addTrace. The selection row edits the shortest lap for multi-lap races and the chip read delay
 * otherwise, through a time picker. Dismissing unregisters the receivers, turns reader debug off
 * and notifies the delegate.
 */
package com.fenraro.webscorerforandroid;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenraro.webscorerforandroid.RFIDReader.ReaderType;
import com.fenraro.webscorerforandroid.SelectionView.SelectionViewListener;
import com.fenraro.webscorerforandroid.TimePickerDialog.TimePickerDialogListener;

import java.util.ArrayList;

public class ChipTimingStatus extends DeviceStatus implements SelectionViewListener, TimePickerDialogListener {

	public static interface ChipTimingStatusCallback {
		public void onChipTimingStatusDismissed(ChipTimingStatus dialog);
	}
	
	class RFIDBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A status broadcast is recognised only by the presence of the "status" extra; its
			// value is not read.
			boolean isStatusUpdate = intent.getStringExtra("status") != null;
			
			if(isStatusUpdate)
				updateStatus();
			else {
				addTrace(intent);
			}
		}
    }
	private RFIDBroadcastReceiver broadcastReceiver;
	private BroadcastReceiver nfcReceiver;
	private ChipTimingStatusCallback delegate;
	
	static ChipTimingStatus newInstance(String title) {
		ChipTimingStatus dlg = new ChipTimingStatus();

        Bundle args = new Bundle();
        args.putString("Title", title);
        
        dlg.setArguments(args);
        
        return dlg;
	}

	public ChipTimingStatusCallback getDelegate() {
		return delegate;
	}

	public void setDelegate(ChipTimingStatusCallback delegate) {
		this.delegate = delegate;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FenraroApplication application = FenraroApplication.getInstance();
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		broadcastReceiver = new RFIDBroadcastReceiver();
        IntentFilter filter = new IntentFilter(RFIDReader.class.getName());

		// From Android 13 (TIRAMISU) a receiver for non-system broadcasts must be registered with
		// an explicit exported flag, so that overload is used there.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
	        getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
		}
		else {
	        getActivity().registerReceiver(broadcastReceiver, filter);
		}
		// Debug goes to the race's reader if there is one, otherwise to the Bluetooth NFC device.
		if(race.getRfidReader() != null)
			race.getRfidReader().setDebug(true);
		else if(application.getBluetoothNFC() != null)
			application.getBluetoothNFC().setDebug(true);
		
		shortestLap.setListener(this);
		
		// One selection row holds two settings: the shortest lap for multi-lap races, otherwise
		// the start delay stored as chip read delay. svOnSelectionClicked and
		// onDialogPositiveClick make the same multiLap choice, so the row, the picker and the
		// saved value stay in step.
		if(race.multiLap())
			shortestLap.setSelection(RaceUtils.formatTimeLong(race.getShortestLap()));
		else {
			shortestLap.setTitle(getString(R.string.start_delay));
			
			shortestLap.setSelection(RaceUtils.formatTimeLong(race.getChipReadDelay()));
		}
	
		// The suspend button is made visible here only for LLRP readers; for other non-NFC readers
		// its visibility is left as it is.
		if(!race.isNFCChipTiming()) {
			if(race.getChipTimingSystem() == ReaderType.LLRP)
				suspendButton.setVisibility(View.VISIBLE);

			// The label shows what the next tap does: Stop while the reader runs, Start while it
			// is suspended. On resume the status shows the client or server waiting text until a
			// status broadcast updates it.
			suspendButton.setOnClickListener(view -> {
                RFIDReader reader = race.getRfidReader();
                boolean suspended = reader.isSuspended();
                if (suspended) {
                    suspendButton.setText(R.string.stop);
                    if (reader.isClient())
                        status.setText(R.string.not_connected);
                    else
                        status.setText(R.string.waiting_for_connection);

                    reader.resume();
                } else {
                    suspendButton.setText(R.string.start);
                    status.setText(R.string.stopped);
                    reader.suspend();
                }
            });
		} else {
			// For Bluetooth NFC the connection state is shown once here; later changes arrive
			// through updateStatus.
			if(race.getChipTimingSystem() == ReaderType.BNFC) {
				hideSuspendButton(true);
				
				if(application.getBluetoothNFC() != null) {
					if(application.getBluetoothNFC().isConnected())
						status.setText(R.string.connected);
					else
						status.setText(R.string.disconnected);
				}
			} else {
				nfcReceiver = null;
				
				hideSuspendButton(true);
				
				// Built-in NFC follows adapter on and off broadcasts. The transitional states
				// leave the text unchanged, and a missing extra defaults to STATE_OFF, so it shows
				// as disabled.
				nfcReceiver = new BroadcastReceiver() {
				    @Override
				    public void onReceive(Context context, Intent intent) {
				        String action = intent.getAction();
				        
				        if(action != null) {
					        if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
					            final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
					                    NfcAdapter.STATE_OFF);
					            switch (state) {
					                case NfcAdapter.STATE_OFF:
										status.setText(R.string.disabled);
					                    break;
					                case NfcAdapter.STATE_TURNING_OFF:
					                    break;
					                case NfcAdapter.STATE_ON:
										status.setText(R.string.enabled);
					                    break;
					                case NfcAdapter.STATE_TURNING_ON:
					                    break;
					            }
					        }
				        }
				    }
				};			
				
				IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
					getActivity().registerReceiver(nfcReceiver, intentFilter, Context.RECEIVER_EXPORTED);
				else
					getActivity().registerReceiver(nfcReceiver, intentFilter);
			}
		}
		return dlg;
	}

	@Override
	protected void onDismissClicked(DialogInterface dialog) {
		// Each receiver is unregistered once and then nulled, so a repeated dismiss does not
		// unregister it again, which would throw IllegalArgumentException.
		if(broadcastReceiver != null) {
			getActivity().unregisterReceiver(broadcastReceiver);		
			broadcastReceiver = null;
		}
		
		if(nfcReceiver != null) {
			getActivity().unregisterReceiver(nfcReceiver);
			nfcReceiver = null;
		}
		
		if(race.getRfidReader() != null)
			race.getRfidReader().setDebug(false);
		
		// The delegate is told before the base class handles the dismissal.
		if(delegate != null)
			delegate.onChipTimingStatusDismissed(this);
		
		super.onDismissClicked(dialog);
	}

	@Override
	protected void updateStatus() {
		// Label defaults to the NFC type name, is replaced by the reader's name for a race reader,
		// or by the BNFC name for Bluetooth NFC.
		String rt = ReaderType.NFC.toString();
		RFIDReader reader = null;
		
		// assume NFC chip timing system
		
		if(!race.isNFCChipTiming()) {
			reader = race.getRfidReader();
			if(reader != null)
				rt = reader.getName();
		} else {
			if(race.getChipTimingSystem() == ReaderType.BNFC)
				rt = ReaderType.BNFC.toString();
		}
		
		name.setText(rt);
		
		help.setVisibility(View.GONE);
		
		if(race.isNFCChipTiming()) {
			if(race.getChipTimingSystem() == ReaderType.NFC) {
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
				if(adapter != null && adapter.isEnabled())
					status.setText(R.string.enabled);
				else
					status.setText(R.string.disabled);
			} else {
				FenraroApplication application = FenraroApplication.getInstance();

				if(application.getBluetoothNFC() != null) {
					if(application.getBluetoothNFC().isConnected())
						status.setText(R.string.connected);
					else
						status.setText(R.string.disconnected);
				}
			}
		} else if(reader != null) {
			// Stop is the default label and is switched to Start only when the reader is
			// suspended.
			suspendButton.setText(R.string.stop);
			
			if(reader.isSuspended()) {
				suspendButton.setText(R.string.start);
				status.setText(R.string.stopped);
			} else if(reader.isStarted(true)) {
				if(reader.isConnected(true)) {
					status.setText(R.string.connected);
				    name.setText(String.format("%s - %s", rt, reader.getName()));
				} else {
					StringBuilder errstr;
					
					if(reader.isClient())
						errstr = new StringBuilder(getString(R.string.not_connected));
					else
						errstr = new StringBuilder(getString(R.string.waiting_for_connection));
					
					// Appends the reader list in parentheses, e.g. two entries A and B give the
					// base text followed by " (A, B)"; an empty list appends nothing.
					ArrayList<String> unconnected = reader.unconnectedReaders();
					
					for(int i = 0; i < unconnected.size(); i++) {
						if(i == 0)
							errstr.append(" (");
						
						errstr.append(unconnected.get(i));
						
						if(i < unconnected.size() - 1)
							errstr.append(", ");
						else
							errstr.append(")");
					}
						
					status.setText(errstr.toString());
					help.setText(R.string.check_reader_connection);
					help.setVisibility(View.VISIBLE);

				}
			} else {
				status.setText(R.string.stopped);
			}
		}
		
		super.updateStatus();
	}
	
	 @Override
	 public void svOnSelectionClicked(SelectionView view, TextView textView) {
		BaseActivity activity = (BaseActivity) getActivity(); 
		TimePickerDialog dlg;
		Resources resources = getResources();
		
		if(race.multiLap())
			dlg = TimePickerDialog.newInstance(resources.getString(R.string.select_shortest_lap), race.getShortestLap(), true, false);
		else
			dlg = TimePickerDialog.newInstance(resources.getString(R.string.select_start_delay), race.getChipReadDelay(), true, false);
		
		dlg.setListener(this);
		
		activity.showDialog(dlg, "timepicker");
	}

	@Override
	public void onDialogPositiveClick(TimePickerDialog dialog) {
		// Converts the picker to seconds: 0 h, 2 min and 30 s give 150, which is then cast to int
		// for the race setter.
		long readDelay = dialog.getSelectedHours() * 3600L + dialog.getSelectedMinutes() * 60L + dialog.getSelectedSeconds();

		if(race.multiLap()) {
			race.setShortestLap((int)readDelay);
			shortestLap.setSelection(RaceUtils.formatTimeLong(race.getShortestLap()));
		} else {
			race.setChipReadDelay((int)readDelay);
			shortestLap.setSelection(RaceUtils.formatTimeLong(race.getChipReadDelay()));
		}

		// The new value is saved at once, so it persists even if the status dialog is closed
		// without another action.
		race.save(false);
	}

	@Override
	public void onDialogNegativeClick(TimePickerDialog dialog) {
	}


}
