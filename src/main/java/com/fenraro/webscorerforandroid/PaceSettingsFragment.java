/*
 * Shows and edits the current race's pace metric and the distance that pace uses. onCreateView
 * wires two SelectionViews to this fragment, and onStart refills their text from the race each
 * time it runs. Tapping the pace type opens a NamePicker whose result is routed into
 * onActivityResult. Tapping the distance opens a DecimalPicker for a single-distance race or
 * starts DistanceConfig for a multi-distance one. After a saved change, the optional
 * PaceSettingsListener is told.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PaceSettingsFragment extends Fragment implements
		SelectionView.SelectionViewListener, DecimalPicker.DecimalPickerListener,
		NamePicker.NamePickerListener {
	private FenraroApplication theApp;
	private SelectionView paceType;
	private SelectionView paceDistance;
	/**
	 * May be null; every call site checks it first.
	 */
	private PaceSettingsListener listener;

	public static interface PaceSettingsListener {
		void onPaceSettingsChanged(PaceSettingsFragment settings);
	}

	public PaceSettingsListener getListener() {
		return listener;
	}

	public void setListener(PaceSettingsListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedState) {
		View ret = inflater.inflate(R.layout.pacesettings, parent, false);
		theApp = FenraroApplication.getInstance();
		paceType = (SelectionView) ret.findViewById(R.id.pacetype);
		paceType.setListener(this);
		paceDistance = (SelectionView) ret.findViewById(R.id.pacedistances);
		paceDistance.setListener(this);
		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		Race race = theApp.getCurrentRace();
		paceType.setSelection(getMetricsString(race));
		showDistanceSelection(race.pace());
		Resources res = getResources();
		// A positive length is shown with two decimals in the default locale, so 5 becomes "5.00".
		// Multi-distance races show "multiple" only when every distance has a length, and
		// otherwise the "specify" prompt.
		if (!race.multiDistance()) {
			Distance dist = race.getDefaultDistance();
			if (dist.getLength() > 0)
				paceDistance.setSelection(String.format("%.2f", dist
						.getLength()));
			else
				paceDistance.setSelection(res.getString(R.string.specify));
		} else {
			if (race.allDistancesHaveLength())
				paceDistance.setSelection(res.getString(R.string.multiple));
			else
				paceDistance.setSelection(res.getString(R.string.specify));
		}
	}

	/**
	 * GONE rather than INVISIBLE, so the distance row takes no space while pace is off.
	 */
	private void showDistanceSelection(boolean show) {
		paceDistance.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The same localized string is used as the picker's checked item and is parsed back by
	 * stringToPaceMetrics, so both must use the same resources.
	 */
	private String getMetricsString(Race race) {
		String paceMetric;
		if (race.pace()) {
			paceMetric = RaceUtils.paceMetricToString(race.getPaceMetric(),
					getResources());
		} else
			paceMetric = getResources().getString(R.string.Off);
		return paceMetric;
	}

	public void svOnSelectionClicked(SelectionView selectionView, TextView view) {
		Race race = theApp.getCurrentRace();
		if (selectionView == paceType) {
			Intent intent = new Intent(getActivity(), NamePicker.class);
			HashMap<String, Object> extras = new HashMap<>();
			extras.put("ListType", 12);
			extras.put("ChoiceMode", 1);
			extras.put("AllowUnselect", false);
			ArrayList<String> checked = new ArrayList<String>();
			// The current metric string is passed as the pre-checked entry.
			checked.add(getMetricsString(race));
			extras.put("Checked", checked);
			BaseActivity.addExtrasFromHash(intent, extras);
			// R.id.pacetype is the picker tag and comes back as the request code through
			// onNamePickerResult.
			NamePicker sheet = NamePicker.newInstance(intent, R.id.pacetype);
			sheet.setListener(this);
			sheet.show(getFragmentManager(), "name_picker");
		} else if (!race.multiDistance()) {
			// getResources needs the fragment to be attached, so a click after detaching does
			// nothing.
			if (!isAdded())
				return;

			Resources res = getResources();
			Distance dist = race.getDefaultDistance();
			DecimalPicker dp = DecimalPicker.newInstance(
					res.getString(R.string.specify_length),
					dist.getLength(), false, true, false, true);
			dp.setRequestCode(1);
			dp.setListener(this);
			((BaseActivity) getActivity()).showDialog(dp, "decimalpicker");
		} else {
			Intent intent = new Intent(getActivity(), DistanceConfig.class);
			HashMap<String, Object> extras = new HashMap<>();
			extras.put("Mode", 1);
			BaseActivity.addExtrasFromHash(intent, extras);
			// For this request the result only notifies the listener; the distance text is
			// refilled by onStart.
			startActivityForResult(intent, R.id.pacedistances);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results tagged R.id.pacetype come from the NamePicker through onNamePickerResult, not
		// from the framework, so only the other results go to super.
		if (requestCode != R.id.pacetype)
			super.onActivityResult(requestCode, resultCode, intent);

		// Any OK result, including one from DistanceConfig, notifies the listener.
		if (resultCode == Activity.RESULT_OK) {
			Race race = theApp.getCurrentRace();
			if (requestCode == R.id.pacetype) {
				String s = intent.getStringExtra("Selection");
				if (s != null) {
					Race.PaceMetric paceMetric = RaceUtils.stringToPaceMetrics(s,
							getResources());
					// Choosing Off only clears the pace flag; the previously stored metric is
					// kept.
					if (paceMetric == Race.PaceMetric.Off)
						race.setPace(false);
					else {
						race.setPace(true);
						race.setPaceMetric(paceMetric);
					}
					race.save(false);
				}
				// Refreshed even when no selection came back, so the row always matches the race.
				paceType.setSelection(getMetricsString(race));
				showDistanceSelection(race.pace());
			}
			
			if (listener != null)
				listener.onPaceSettingsChanged(this);
		}
	}

	@Override
	public void onDialogNegativeClick(DecimalPicker dialog) {
	}

	@Override
	public boolean onDialogPositiveClick(DecimalPicker dialog) {
		// The new length is saved to the race's default distance before the text is refreshed. A
		// zero length brings back the "specify" prompt.
		double length = dialog.getSelectedValue();
		Distance dist = theApp.getCurrentRace().getDefaultDistance();
		dist.setLength(length);
		dist.save();
		if (dist.getLength() > 0)
			paceDistance.setSelection(String.format("%.2f", dist.getLength()));
		else
			paceDistance.setSelection(getResources().getString(R.string.specify));
		if (listener != null)
			listener.onPaceSettingsChanged(this);
		return true;
	}

	@Override
	public void onNamePickerResult(int tag, int resultCode, Intent data) {
		// Sends picker results down the same path as framework results, keyed by the picker's tag.
		onActivityResult(tag, resultCode, data);
	}

	@Override
	public void onNamePickerNext(NamePicker dialog, int tag, Intent data) {
	}

	@Override
	public void onNameAdded(NamePicker dialog, String name, int tag) {
	}
}
