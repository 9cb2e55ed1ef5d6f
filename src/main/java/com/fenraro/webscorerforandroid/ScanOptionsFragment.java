/*
 * Lets the user edit the current race's scanning settings: scanner type, an optional fixed
 * scan-code length, and a minimum time before the same code is accepted again. Each control is a
 * SelectionView or switch. A click opens a picker dialog, and the dialog callback writes the value
 * into the race, saves it, refreshes the label and tells the host activity through
 * ScanOptionsListener. A scanner type change goes through NamePicker. When the application reports
 * the scanner as not enabled, it first goes through a WebMethod PRO-features query, and both
 * success and failure of that query end in initScannerType. The fragment reads and writes the race
 * held by FenraroApplication rather than keeping its own copy.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanOptionsFragment extends Fragment
	implements NumberPickerDialog.NumberPickerDialogListener, SelectionView.SelectionViewListener, TimePickerDialog.TimePickerDialogListener,
			   NamePicker.NamePickerListener, WebMethod.WebMethodCallback
{
	/**
	 * Implemented by the host activity. onScannerSelected returns whether the chosen scanner type
	 * may be applied; the other methods report values already stored in the race.
	 */
	public interface ScanOptionsListener
	{
		boolean onScannerSelected(Race.ScannerType scannerType);
		void onPartialScanCode(boolean enabled);
		void onScanCodeLength(int len);
		void onBarCodeRescans(long seconds);
	}

	private SelectionView scannerType;
	private WsSwitch partialScanCode;
	private SelectionView scanCodeLength;
	private SelectionView ignoreRescanTime;
	private TextView bibNote;

	/**
	 * Set in onAttach from the host activity, which must implement ScanOptionsListener.
	 */
	private ScanOptionsListener listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			listener = (ScanOptionsListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ScanOptionsListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.scansettings, container, false);

		scannerType = view.findViewById(R.id.scanner_type);
		scannerType.setListener(this);

		partialScanCode = view.findViewById(R.id.partial_code);
		// Scan-code length doubles as the switch state: -1 means partial codes are off, 0 means on
		// with no length chosen yet, and a positive value is the length. Turning the switch on
		// keeps an existing length (6 stays 6) and only lifts -1 to 0.
		partialScanCode.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Race r = FenraroApplication.getInstance().getCurrentRace();
			if (isChecked)
			{
				if (r.getScanCodeLength() < 0)
				{
					r.setScanCodeLength(0);
				}
			}
			else
			{
				r.setScanCodeLength(-1);
			}
			r.save(false);
			showScanCodeLength(isChecked);
			if (listener != null)
			{
				listener.onPartialScanCode(isChecked);
			}
		});

		scanCodeLength = view.findViewById(R.id.code_length);
		scanCodeLength.setListener(this);

		ignoreRescanTime = view.findViewById(R.id.ignore_time);
		ignoreRescanTime.setListener(this);

		bibNote = view.findViewById(R.id.bib_note);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Refreshing here makes the controls reflect the race each time the fragment starts,
		// including after changes made elsewhere.
		updateControls();
	}

	/**
	 * Shows the length row only while partial codes are on. A stored length of 0 (on but unset)
	 * shows the 'specify' prompt instead of a number.
	 */
	private void showScanCodeLength(boolean enabled)
	{
		if (enabled)
		{
			Race r = FenraroApplication.getInstance().getCurrentRace();
			scanCodeLength.setVisibility(View.VISIBLE);
			if (r.getScanCodeLength() > 0)
			{
				scanCodeLength.setSelection(Integer.toString(r.getScanCodeLength()));
			}
			else
			{
				scanCodeLength.setSelection(getString(R.string.specify));
			}
		}
		else
		{
			scanCodeLength.setVisibility(View.GONE);
		}
	}

	/**
	 * The race is changed only if the host activity accepts the type through onScannerSelected.
	 * Bib-is-chip-id becomes true for Phone and false for every other type. The initialized flag
	 * makes updateControls show the type name instead of the 'choose one' prompt.
	 */
	private void initScannerType(Race.ScannerType scannerType)
	{
		if (listener.onScannerSelected(scannerType))
		{
			Race r = FenraroApplication.getInstance().getCurrentRace();
			r.setScannerType(scannerType);
			r.setBibIsChipId(r.getScannerType() == Race.ScannerType.Phone);
			r.setScannerTypeInitialized(true);
			r.save(false);
			updateControls();
		}
	}

	/**
	 * The query runs asynchronously; opCode and userContext come back on the same WebMethod in
	 * webMethodCompleted or webMethodFailed. The application retains the WebMethod until one of
	 * those callbacks releases it.
	 */
	private void queryProFeatures(int opCode, int userContext)
	{
		// Call this method to refresh and update the PRO features (for example, scanner usage)
		WebMethod wm = new WebMethod(this, true);
		wm.setOpCode(opCode);
		wm.setUserContext(userContext);
		wm.setUseParallelExecutor(true);
		FenraroApplication.getInstance().retainObject(wm);
		wm.getProFeatures();
	}

	/**
	 * Copies every setting of the current race into the controls. The -1/0/positive rule for
	 * scan-code length drives both the switch and the length row, and a negative shortest lap
	 * shows the 'specify' prompt.
	 */
	private void updateControls()
	{
		Race r = FenraroApplication.getInstance().getCurrentRace();

		if (r.isScannerTypeInitialized())
		{
			scannerType.setSelection(r.getScannerType().toShortString());
		}
		else
		{
			scannerType.setSelection(getResources().getString(R.string.choose_one));
		}

		partialScanCode.set(r.getScanCodeLength() >= 0);
		showScanCodeLength(r.getScanCodeLength() >= 0);

		if (r.getShortestLap() >= 0)
		{
			ignoreRescanTime.setSelection(RaceUtils.formatTimeLong(r.getShortestLap()));
		}
		else
		{
			ignoreRescanTime.setSelection(getResources().getString(R.string.specify));
		}

		if (r.useBibs())
		{
			bibNote.setText(R.string.qrcode_help);
		}
		else
		{
			bibNote.setText(R.string.qrcode_help_name);
		}
	}

	@Override
	public void svOnSelectionClicked(SelectionView view, TextView label)
	{
		Race r = FenraroApplication.getInstance().getCurrentRace();
		BaseActivity baseActivity = (BaseActivity)getActivity();
		// The picker marks the current type by its label in the scanner_types array, indexed by
		// ScannerType.toInteger. With no type chosen yet, nothing is checked and CurrentSelection
		// is -1.
		if (view == scannerType)
		{
			Intent i = new Intent(getActivity(), NamePicker.class);
			HashMap<String, Object> values = new HashMap<>();

			values.put("ListType", 21);
			values.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
			values.put("AllowUnselect", false);
			values.put("DismissOnSelect", true);
			values.put("BackButtonText", getString(R.string.Hardware));

			ArrayList<String> checked = new ArrayList<>();
			String[] scannerList = getResources().getStringArray(R.array.scanner_types);
			if (r.isScannerTypeInitialized() && r.getScannerType() != null)
			{
				checked.add(scannerList[r.getScannerType().toInteger()]);
				values.put("CurrentSelection", 0);
			}
			else
			{
				values.put("CurrentSelection", -1);
			}

			values.put("Checked", checked);

			BaseActivity.addExtrasFromHash(i, values);
			NamePicker picker = NamePicker.newInstance(i, R.id.scanner_type);
			picker.setListener(this);
			picker.show(getFragmentManager(), "name_picker");
		}
		else if (view == scanCodeLength)
		{
			// Offers lengths 1 to 10, starting from the race's current length. The request code
			// routes the result to the code-length branch of onDialogPositiveClick.
			NumberPickerDialog dlg = NumberPickerDialog.newInstance(getString(R.string.select_scancode_length), r.getScanCodeLength(), 1, 10);
			dlg.setShowOption(false);
			dlg.setRequestCode(R.id.code_length);
			dlg.setListener(this);
			baseActivity.showDialog(dlg, "numberpicker");
		}
		else if (view == ignoreRescanTime)
		{
			// A negative shortest lap is clamped to 0 for the picker's starting value.
			TimePickerDialog dlg = TimePickerDialog.newInstance(getResources().getString(R.string.select_ignore_rescan),
																Math.max(r.getShortestLap(), 0), true, false, 24);
			dlg.setListener(this);
			dlg.setPickerContext(R.id.ignore_time);
			baseActivity.showDialog(dlg, "timepicker");
		}
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialog dlg)
	{
		Race r = FenraroApplication.getInstance().getCurrentRace();
		if (dlg.getRequestCode() == R.id.code_length)
		{
			r.setScanCodeLength(dlg.getSelectedValue());
			r.save(false);
			scanCodeLength.setSelection(String.format("%d", r.getScanCodeLength()));
			if (listener != null)
			{
				listener.onScanCodeLength(r.getScanCodeLength());
			}
		}
	}

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog)
	{ }

	@Override
	public void onDialogPositiveClick(TimePickerDialog dlg)
	{
		// Total seconds from the picker: 0 h 1 min 30 s gives 90. The total is stored in the race
		// as an int and passed to the listener as the long value.
		long seconds = dlg.getSelectedHours() * 3600L + dlg.getSelectedMinutes() * 60L + dlg.getSelectedSeconds();
		Race r = FenraroApplication.getInstance().getCurrentRace();
		if (dlg.getPickerContext() == R.id.ignore_time)
		{
			r.setShortestLap((int)seconds);
			ignoreRescanTime.setSelection(RaceUtils.formatTimeLong(r.getShortestLap()));
			if (listener != null)
			{
				listener.onBarCodeRescans(seconds);
			}
		}
		// The race is saved even when the picker context is not ignore_time.
		r.save(false);
	}

	@Override
	public void onDialogNegativeClick(TimePickerDialog dialog)
	{ }

	@Override
	public void onNamePickerResult(int reqCode, int resultCode, Intent data)
	{
		// Fragment resources are unavailable once the fragment is detached, so a late picker
		// result is dropped.
		if (!isAdded())
		{
			return;
		}

		if (resultCode == Activity.RESULT_OK && reqCode == R.id.scanner_type)
		{
			// External is the fallback when the selected label matches no entry in scanner_types.
			// A match turns the array index into the type, so the label at index 2 gives
			// ScannerType.fromInteger(2).
			Race.ScannerType scannerType = Race.ScannerType.External;
			String sel = data.getStringExtra("Selection");

			if (sel != null)
			{
				Log.d("SOF", String.format("Scanner type:%s", sel));
				String[] scannerList = getResources().getStringArray(R.array.scanner_types);
				for (int i = 0; i < scannerList.length; i++)
				{
					if (sel.compareTo(scannerList[i]) == 0)
					{
						scannerType = Race.ScannerType.fromInteger(i);
						break;
					}
				}

				FenraroApplication wa = FenraroApplication.getInstance();
				// If the scanner feature is already enabled, the type is applied at once.
				// Otherwise the features are refreshed first, with opCode 1 and the type's integer
				// carried along so a callback can apply the type afterwards.
				if (wa.isScannerEnabled())
				{
					initScannerType(scannerType);
				}
				else
				{
					queryProFeatures(1, scannerType.toInteger());
				}
			}
		}
	}

	@Override
	public void onNamePickerNext(NamePicker picker, int reqCode, Intent data)
	{
	}

	@Override
	public void onNameAdded(NamePicker picker, String newItem, int reqCode)
	{
		// not applicable
	}

	/**
	 * While the fragment is still added, the feature set is updated from the account info, and for
	 * opCode 1 the scanner type remembered in the user context is applied. The WebMethod is
	 * released whether or not the fragment is added.
	 */
	@Override
	public void webMethodCompleted(WebMethod wm, Object result)
	{
		FenraroApplication wa = FenraroApplication.getInstance();
		if (isAdded())
		{
			WebMethod.AccountInfo info = (WebMethod.AccountInfo)result;
			if (info != null)
			{
				wa.updateFeatureSet(info.getProFeatures());
			}

			if (wm.getOpCode() == 1)
			{
				// the scanner type wasn't enabled
				initScannerType(Race.ScannerType.fromInteger(wm.getUserContext()));
			}
		}

		wa.releaseObject(wm);
	}

	/**
	 * A failed query still applies the remembered scanner type for opCode 1, leaving the decision
	 * to onScannerSelected, and then releases the WebMethod.
	 */
	@Override
	public void webMethodFailed(WebMethod wm, String message, int statusCode)
	{
		if (wm.getOpCode() == 1)
		{
			// the scanner type wasn't enabled
			initScannerType(Race.ScannerType.fromInteger(wm.getUserContext()));
		}

		FenraroApplication.getInstance().releaseObject(wm);
	}
}
