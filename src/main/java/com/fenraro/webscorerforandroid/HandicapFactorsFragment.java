/*
 * Lets the user edit the current race handicap's a and b factors. Clicking either row opens a
 * DecimalPicker preloaded with that factor; the positive callback sets that factor, saves the
 * handicap and redraws both rows. The rows are also redrawn from the stored handicap each time the
 * fragment starts.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HandicapFactorsFragment extends Fragment implements SelectionView.SelectionViewListener, DecimalPicker.DecimalPickerListener
	{
	private FenraroApplication theApp;
	private SelectionView aFactor;
	private SelectionView bFactor;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View v = inflater.inflate (R.layout.handicapfactors, container, false);

		theApp = FenraroApplication.getInstance();

		aFactor = v.findViewById (R.id.a_factor);
		aFactor.setListener (this);

		bFactor = v.findViewById (R.id.b_factor);
		bFactor.setListener (this);

		return v;
		}

	@Override
	public void onStart()
		{
		super.onStart();
		// Runs on every start, so the rows show the handicap as it is stored now, not as it was
		// when the view was built.
		updateFactors (theApp.getCurrentRace().getHandicap());
		}

	@Override
	public void svOnSelectionClicked (SelectionView v, @SuppressWarnings("unused") TextView clicked)
		{
		if (!isAdded())
			return;			// not yet attached to activity
		Handicap h = theApp.getCurrentRace().getHandicap();
		Resources res = getResources();
		DecimalPicker dp;
		BaseActivity ba = (BaseActivity)getActivity();
		if (v == aFactor)
			{
			dp = DecimalPicker.newInstance (res.getString (R.string.specify_length), h.getaFactor(), true, false, false, true);
			// The row's view id is reused as the request code so onDialogPositiveClick can tell
			// which factor the picker edited.
			dp.setRequestCode (R.id.a_factor);
			}
		else
			{
			dp = DecimalPicker.newInstance (res.getString (R.string.specify_length), h.getbFactor(), true, false, false, true);
			dp.setRequestCode (R.id.b_factor);
			}
		dp.setListener (this);
		ba.showDialog (dp, "decimalpicker");
		}

	@Override
	public boolean onDialogPositiveClick (DecimalPicker dp)
		{
		Handicap h = theApp.getCurrentRace().getHandicap();
		// Any request code other than the a row's id is treated as the b factor.
		if (dp.getRequestCode() == R.id.a_factor)
			h.setaFactor (dp.getSelectedValue());
		else
			h.setbFactor (dp.getSelectedValue());
		h.save();
		updateFactors (h);
		return (true);
		}

	/**
	 * Cancelling leaves both factors unchanged.
	 */
	@Override
	public void onDialogNegativeClick (@SuppressWarnings("unused") DecimalPicker dp)
		{
		}

	private void updateFactors (Handicap h)
		{
		Resources res = getResources();
		// A positive factor shows with one decimal, e.g. 3.14 gives "3.1"; zero or a negative
		// value shows the "specify" prompt instead.
		if (h.getaFactor() > 0)
			aFactor.setSelection (String.format ("%.1f", h.getaFactor()));
		else
			aFactor.setSelection (res.getString (R.string.specify));
		if (h.getbFactor() > 0)
			bFactor.setSelection (String.format ("%.1f", h.getbFactor()));
		else
			bFactor.setSelection (res.getString (R.string.specify));
		}
	}
