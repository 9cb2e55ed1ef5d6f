/*
 * Edits the current race's exclude-top setting with a switch, and its count N with a selection
 * view that is shown only while the switch is on. Toggling the switch saves the race at once and
 * shows or hides the count. Tapping the count opens a number picker over 1 to 100, starting at the
 * current N, and a positive click stores and saves the new value. onStart reloads both controls
 * from the race.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ExcludeTopxFragment extends Fragment implements NumberPickerDialog.NumberPickerDialogListener, SelectionView.SelectionViewListener
{
	private WsSwitch excludeTopx;
	private SelectionView topX;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Race race = FenraroApplication.getInstance().getCurrentRace();
		View v = inflater.inflate(R.layout.excludetopx, container, false);

		excludeTopx = (WsSwitch)v.findViewById(R.id.excludetopx_switch);
		excludeTopx.set(race.excludeTop());
		excludeTopx.setOnCheckedChangeListener((CompoundButton button, boolean checked) ->
		{
			// The race is fetched again inside the listener instead of reusing the one from
			// onCreateView, so a toggle updates whichever race is current at that moment.
			Race race1 = FenraroApplication.getInstance().getCurrentRace();
			race1.setExcludeTop(checked);
			race1.save(false);
			showTopX(race1.excludeTop());
		});

		topX = (SelectionView)v.findViewById(R.id.excludetopx);
		topX.setListener(this);

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		Race race = FenraroApplication.getInstance().getCurrentRace();
		excludeTopx.set(race.excludeTop());

		// N is shown as a plain decimal string, and onDialogPositiveClick refreshes it the same
		// way.
		topX.setSelection(String.format("%d", race.getExcludeTopN()));

		showTopX(race.excludeTop());
	}


	public void showTopX(boolean show)
	{
		topX.setVisibility(show ? View.VISIBLE : View.GONE);
	}


	@Override
	public void svOnSelectionClicked(SelectionView selectionView, TextView textView)
	{
		Race race = FenraroApplication.getInstance().getCurrentRace();
		NumberPickerDialog dlg = NumberPickerDialog.newInstance(getResources().getString(R.string.select_exclude_count), 
				race.getExcludeTopN(), 1, 100);

		// The request code ties the picker back to this control; onDialogPositiveClick stores the
		// value only when the code matches.
		dlg.setRequestCode(R.id.excludetopx);
		dlg.setListener(this);
		((BaseActivity)getActivity()).showDialog(dlg, "numberpicker");
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog)
	{
		Race race = FenraroApplication.getInstance().getCurrentRace();
		if (dialog.getRequestCode() == R.id.excludetopx)
		{
			race.setExcludeTopN(dialog.getSelectedValue());
			topX.setSelection(String.format("%d", race.getExcludeTopN()));
		}
		// The race is saved even when the request code did not match and nothing changed.
		race.save(false);
	}

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog)
	{
	}

}
