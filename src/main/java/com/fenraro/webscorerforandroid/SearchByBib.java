/*
 * Finds a racer by bib and opens RacerInfo for that racer alone. Numeric bibs are typed on a
 * NumPad whose enter key starts the search; races with alphanumeric bibs use an EditText and the
 * soft keyboard instead. Without the SearchResults extra the race is searched directly. With it,
 * the application's current list is scanned so the match's position can be passed on. Before
 * RacerInfo opens, the application's current list is replaced by a one-racer list, and onStart
 * puts the previous list back when the user returns.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchByBib extends BaseActivity implements InputMethod.InputListener
{
	private NumPad numpad;
	private TextView bibNumber;
	private EditText bibText;
	private Race race;
	/**
	 * Holds the application's list from before a match replaced it; onStart restores it and then
	 * clears this field.
	 */
	private ArrayList<Racer> currentList;
	private boolean searchResults;
	private boolean showTime;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.searchbybib);

		Intent i = getIntent();
		searchResults = i.getBooleanExtra("SearchResults", false);
		showTime = i.getBooleanExtra("ShowTime", false);

		Resources res = getResources();
		race = theApp.getCurrentRace();
		if (race == null)
		{
			finish();
			return;
		}
		currentList = null;

		navBar.hideRightButton(true);
		navBar.createLeftDoneButton();
		navBar.setTitle(res.getString(R.string.search_racer));
		// Hides the soft keyboard before closing when the text field is in use.
		setLeftButtonOnClickListener((v) -> {
			if (bibText.getVisibility() == View.VISIBLE)
			{
				if (!RaceUtils.hasHardwareKeyboard())
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.hideSoftInputFromWindow(bibText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
			finish();
			return false;
		});

		setRightButtonOnClickListener((v) -> {
			finish();
			return false;
		});

		bibNumber = findViewById(R.id.bib);
		bibText = findViewById(R.id.editbib);

		numpad = findViewById(R.id.numpad);
		numpad.setMaxDigits(5);
		numpad.hideCustomButton(true);
		numpad.setListener(this);

		if (race.isAlphaNumBibs())
		{
			// Displays a virtual keyboard
			bibNumber.setVisibility(View.GONE);
			numpad.setVisibility(View.GONE);
			bibText.setVisibility(View.VISIBLE);
			// Searches on Done or an unspecified action. Returning false lets the default editor
			// handling continue.
			bibText.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED )
				{
					String str = v.getText().toString().trim();
					// Don't search empty bibs
					if (str.length() > 0)
					{
						Log.d("BIB", str);
						searchRacer(str);
					}
				}
				return false;
			});
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Clears both bib inputs and puts back any list replaced by the last search, so returning
		// from RacerInfo leaves the original list current.
		numpad.clearBuffer();
		bibNumber.setText("");
		bibText.setText("");
		if (currentList != null)
		{
			theApp.setCurrentList(currentList);
		}
		currentList = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (bibText.getVisibility() == View.VISIBLE)
		{
			if (!RaceUtils.hasHardwareKeyboard())
			{
				// The keyboard request is posted 100 ms later instead of being made directly in
				// onResume.
				bibText.postDelayed(() -> showSoftInput(bibText), 100);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if (!RaceUtils.hasHardwareKeyboard())
		{
			return super.dispatchKeyEvent(e);
		}

		// With a hardware keyboard, key-down events go to the NumPad first and are consumed if it
		// handles them.
		if (e.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (numpad.dispatchIMKeyEvent(e))
			{
				return true;
			}
		}

		return super.dispatchKeyEvent(e);
	}

	private void searchRacer(String strbib)
	{
		boolean usettx = race.isAlphaNumBibs();
		Racer mr = null;
		String tbib = null;
		int ibib = 0;
		int i;

		if (!usettx)
		{
			ibib = Integer.parseInt(strbib);
		}
		else
		{
			tbib = strbib;
		}

		// A direct race lookup always reports position 0. In the results list, i counts every
		// racer before the match, including those without a bib. For example, searching [no bib,
		// bib 12, bib 7] for 7 gives i = 2 and Place 3.
		if (!searchResults)
		{
			mr = race.findRacerByBib((!usettx) ? (Integer)ibib : (String)tbib);
			i = 0;
		}
		else
		{
			i = 0;
			if (theApp._getCurrentList() != null)
			{
				for (Racer racer : theApp.getCurrentList())
				{
					if (!racer.hasBib())
					{
						i++;
						continue;
					}

					// ibib stays 0 in alphanumeric mode and tbib stays null in numeric mode. Only
					// one of the two tests can therefore match: the numeric bib, or the text bib
					// ignoring case.
					if ((ibib <= 0 || racer.getIntBib() != ibib) &&
					   (tbib == null || !tbib.equalsIgnoreCase(racer.getTextBib())))
					{
						i++;
						continue;
					}
					mr = racer;
					break;
				}
			}
		}

		if (mr != null)
		{
			// Display matched racer info
			HashMap<String, Object> values = new HashMap<>();

			values.put("AddRacer", false);  // from search no racer should be added
			// ListType 2 is used for results searches and for finished racers when showing time;
			// every other case uses 1.
			values.put("ListType",
					   (searchResults || (showTime && mr.done())) ? 2 : 1);
			values.put("ShowTimeOnly", showTime);
			values.put("Position", i);
			values.put("RacerId", mr.getId());
			if (searchResults && !showTime)
			{
				values.put("Place", i + 1); // valid only for results list
			}
			values.put("ViewOnly", race.areResultsViewOnly(i));
			values.put("Search", true);
			// This must run before setCurrentList below replaces the list with the single match.
			currentList = theApp._getCurrentList(); // remember what list we had before
			ArrayList<Racer> tempList = new ArrayList<>();
			tempList.add(mr);
			theApp.setCurrentList(tempList);

			startNonResumableActivity(RacerInfo.class, values, false);
		}
		else
		{
			// Display alert for no matches bib
			showAlert(String.format(getString(R.string.search_bib_not_found), strbib), true);
			// whatever is displayed for bib, erase them both
			bibNumber.setText("");
			bibText.setText("");
			numpad.clearBuffer();
		}
	}

	private void showSoftInput(View editText)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public boolean isSearchResults()
	{
		return searchResults;
	}

	public void setSearchResults(boolean searchResults)
	{
		this.searchResults = searchResults;
	}

	@Override
	public void numPadNumKeyClicked(InputMethod im, String buffer)
	{
		bibNumber.setText(buffer);
	}

	@Override
	public void numPadEnterClicked(InputMethod im, String buffer)
	{
		// The search runs only for a non-empty buffer.
		bibNumber.setText(buffer);
		if (bibNumber.getText().length() > 0)
		{
			searchRacer(bibNumber.getText().toString());
		}
	}

	@Override
	public void numPadDeleteClicked(InputMethod im, String buffer)
	{
		bibNumber.setText(buffer);
	}

	@Override
	public void numPadCustomKeyClicked(InputMethod im, int numpadButton, String buffer)
	{
	}
}
