/*
 * Lets the user pick a first and last bib number with DecimalPicker dialogs, then creates one
 * racer with no name for each bib in that range, inside a single database transaction, and opens
 * the start list. The first and last fields start at -1, meaning unset, and the dialog callback
 * writes them back and refreshes the labels. When MustSelect is passed, the right button stays
 * hidden until both bibs are positive. onStart closes the screen once the race has racers, or once
 * the right button has been used while selection is optional.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class BibRange extends BaseActivity
	implements com.fenraro.webscorerforandroid.DecimalPicker.DecimalPickerListener
{
	private TextView selectFirst;
	private TextView selectLast;
	private Race race;
	
	/**
	 * -1 means not chosen; a picked 0 is also turned back into -1.
	 */
	private int first = -1;
	private int last = -1;
	private boolean mustSelect = false;
	private boolean rightNavClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	 	super.onCreate(savedInstanceState);
		setContentView(R.layout.bibrange);

		Intent intent = getIntent();
		mustSelect = intent.getBooleanExtra("MustSelect", false);
		race = theApp.getCurrentRace(true);

		navBar.setTitle(getString(R.string.Bib_Range));
		navBar.setRightButtonText(getString(R.string.start_list));
		// On first creation both bibs are still -1, so with MustSelect the button starts hidden.
		boolean noDone = mustSelect && (first <= 0 || last <= 0);
		navBar.hideRightButton(noDone);
		
		setLeftButtonText();
		// Racers are only created when both bibs are positive, so without a range the button just
		// opens the start list. Example: first 10 and last 12 create bibs 10, 11 and 12.
		this.setRightButtonOnClickListener(v -> {
			rightNavClicked = true;
			if (first > last)
			{
				showAlert(getString(R.string.error_first_less_last),true);
				return true;
			}
			createRacers(first,last);
			startActivity(StartList.class, 0);
			return true;
		});
		
		addToolbarHelp();

		selectFirst = (TextView) findViewById(R.id.firstitem);
		selectFirst.setOnClickListener(v -> {
				DecimalPicker picker = DecimalPicker.newInstance(getResources().getString(R.string.select_first_bib_title), 0, true, false, !theApp.isSplitTimer(), false);
				picker.setRequestCode(R.id.firstitem);
				picker.setListener(BibRange.this);
				showDialog(picker, "decimalpicker");
			}
			);
		selectLast = (TextView) findViewById(R.id.lastitem);
		selectLast.setOnClickListener(v -> {
				DecimalPicker picker = DecimalPicker.newInstance( getResources().getString(R.string.select_last_bib_title), 0, true, false, !theApp.isSplitTimer(), false);
				picker.setRequestCode(R.id.lastitem);
				picker.setListener(BibRange.this);
				showDialog(picker, "decimalpicker");
			}
			);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs again when returning from the start list; a race that now has racers, or an
		// optional selection already confirmed, ends this screen instead of redrawing it.
		if ((theApp.getCurrentRace().getRacerCount() > 0) || (!mustSelect && rightNavClicked))
		{
			stopActivity();
			return;
		}
		if (first == -1)
			selectFirst.setText(R.string.select_first_bib);
		else
			selectFirst.setText(String.format("%d",first));
		if (last == -1)
			selectLast.setText(R.string.select_last_bib);
		else
			selectLast.setText(String.format("%d",last));
		boolean noDone = mustSelect && (first <= 0 || last <= 0);
		navBar.hideRightButton(noDone);
	}

	private void setLeftButtonText()
	{
		if (race.multiCategory())
			navBar.setLeftButtonText(getString(R.string.categories));
		else
			navBar.setLeftButtonText(getString(R.string.resultoptions));				
	}
	
	private void createRacers(int first, int last)
	{
		if ((first <= 0) || (last <= 0))
			return;
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		// If creating any racer throws, endTransaction runs without setTransactionSuccessful, so
		// the whole range is rolled back.
		database.beginTransaction();
		try
		{
			for (int bib = first; bib <= last; bib++)
				race._createNewRacer("", bib, false);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	//
	// DecimalPickerListener Methods
	//
	public boolean onDialogPositiveClick( com.fenraro.webscorerforandroid.DecimalPicker dialog)
	{
		if (dialog.getRequestCode() == R.id.firstitem)
		{
			first = (int)dialog.getSelectedValue();
			if (first == 0)
			{
				first = -1;
				selectFirst.setText(R.string.select_first_bib);
			}
			else
				selectFirst.setText(String.format("%d", first));
		}
		else if (dialog.getRequestCode() == R.id.lastitem)
		{
			last = (int)dialog.getSelectedValue();
			if (last == 0)
			{
				last = -1;
				selectLast.setText(R.string.select_last_bib);
			}
			else
				selectLast.setText(String.format("%d", last));
		}
		// Repeated here so the button appears as soon as the second bib is picked.
		boolean noDone = mustSelect && (first <= 0 || last <= 0);
		navBar.hideRightButton(noDone);
		return true;
	}

	public void onDialogNegativeClick( com.fenraro.webscorerforandroid.DecimalPicker dialog){}

}
