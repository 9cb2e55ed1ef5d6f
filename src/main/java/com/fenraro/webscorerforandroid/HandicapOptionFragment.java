/*
 * Shows one selection row whose meaning depends on the handicap type: types 3 and 4 hold a
 * handicap table (an event looked up in the handicap database), and type 12 holds distance
 * lengths. Clicking the row opens an event NamePicker, a DecimalPicker or the DistanceConfig
 * activity, depending on the type and on whether the race has several distances. Results come back
 * through onActivityResult or onDialogPositiveClick, which store the value on the default
 * distance, save it and update the row.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HandicapOptionFragment extends Fragment implements SelectionView.SelectionViewListener, DecimalPicker.DecimalPickerListener, NamePicker.NamePickerListener
	{
	private FenraroApplication theApp;
	private SelectionView option;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View v = inflater.inflate (R.layout.handicapoption, container, false);

		theApp = FenraroApplication.getInstance();

		option = v.findViewById (R.id.handicap_option);
		option.setListener (this);
		setOptionTitle();

		return v;
		}

	@Override
	public void onStart()
		{
		super.onStart();

		Race r = theApp.getCurrentRace();
		Resources res = getResources();
		if (!r.multiDistance())
			{
			Distance d = theApp.getCurrentRace().getDefaultDistance();
			if ((r.getHandicap().getType() == 3) || (r.getHandicap().getType() == 4))
				{
				HandicapDatabaseHelper dd = theApp.getHandicapDatabase();
				if (d.getEventId() > 0)
					{
					// getEventName returns null if no Events row matches the id, and that value is
					// passed on as is.
					String s = dd.getEventName (d.getEventId());
					option.setSelection (s);
					}
				else
					option.setSelection (res.getString (R.string.specify));
				}
			else
				{
				// A length shows with two decimals, e.g. 5 becomes "5.00"; zero or less shows the
				// "specify" prompt.
				if (d.getLength() > 0)
					option.setSelection (String.format ("%.2f", d.getLength()));
				else
					option.setSelection (res.getString (R.string.specify));
				}
			}
		else
			{
			ArrayList<Distance> distances = r.raceDistances();
			if ((r.getHandicap().getType() == 3) || (r.getHandicap().getType() == 4))
				{
				// With several distances the row only summarises: "multiple" when there is more
				// than one and all have an event, the lone distance's own event name when there is
				// one, and "specify" as soon as any distance lacks an event.
				if (r.allDistancesHaveEvent())
					{
					if (distances.size() > 1)
						{
						option.setSelection (res.getString (R.string.multiple));
						}
					else
						{
						HandicapDatabaseHelper dd = theApp.getHandicapDatabase();
						Distance d = distances.get (0);
						option.setSelection (dd.getEventName (d.getEventId()));
						}
					}
				else
					option.setSelection (res.getString (R.string.specify));
				}
			else
				{
				// Same summary as above, using lengths instead of events.
				if (r.allDistancesHaveLength())
					{
					if (distances.size() > 1)
						{
						option.setSelection (res.getString (R.string.multiple));
						}
					else
						{
						Distance d = distances.get (0);
						option.setSelection (String.format ("%.2f", d.getLength()));
						}
					}
				else
					option.setSelection (res.getString (R.string.specify));
				}
			}
		}

	@Override
	public void svOnSelectionClicked (SelectionView v, @SuppressWarnings("unused") TextView clicked)
		{
		// Must equal the constant in onActivityResult, which is how the event choice is recognised
		// there.
		final int INTENT_HANDICAPTABLE = 1;
		final int INTENT_DISTANCES = 2;

		HashMap<String, Object> options;
		Intent i;

		Race r = theApp.getCurrentRace();
		if (v == option)
			{
			if ((r.getHandicap().getType() == 3) || (r.getHandicap().getType() == 4))
				{
				if (!r.multiDistance())
					{
					i = new Intent (getActivity(), NamePicker.class);
					options = new HashMap<String, Object>();
					options.put ("ListType", 10);
					options.put ("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
					options.put ("AllowUnselect", true);
					int eventId = theApp.getCurrentRace().getDefaultDistance().getEventId();
					// The current event is preselected only when one is set and its name is
					// non-empty.
					if (eventId > 0)
						{
						ArrayList<String> selected = new ArrayList<String>();
						String eventName = theApp.getHandicapDatabase().getEventName (eventId);
						if (!TextUtils.isEmpty (eventName))
							selected.add (eventName);
						options.put ("Checked", selected);
						}
					BaseActivity.addExtrasFromHash (i, options);
					NamePicker np = NamePicker.newInstance (i, INTENT_HANDICAPTABLE);
					np.setListener (this);
					np.show (getFragmentManager(), "name_picker");
					}
				else
					{
					// With several distances, events are edited per distance in DistanceConfig;
					// request code 2 is handed to the superclass in onActivityResult and not
					// handled here.
					i = new Intent (getActivity(), DistanceConfig.class);
					options = new HashMap<String, Object>();
					options.put ("Mode", 4);
					BaseActivity.addExtrasFromHash (i, options);
					startActivityForResult (i, INTENT_DISTANCES);
					}
				}
			else if (r.getHandicap().getType() == 12)
				{
				// Type 12 with several distances opens DistanceConfig under request code 3, which
				// is likewise only passed up. Types other than 3, 4 and 12 do nothing on click.
				if (!r.multiDistance())
					{
					// single distance: pick the length of the default distance directly
					if (!isAdded())
						return;			// not yet attached to activity
					Resources res = getResources();
					DecimalPicker dp;
					Distance d = r.getDefaultDistance();
					dp = DecimalPicker.newInstance (res.getString (R.string.specify_length), d.getLength(), false, true, false, true);
					// Read back in onDialogPositiveClick. DecimalPicker results arrive through
					// their own callback, so this does not clash with the NamePicker's code 1.
					dp.setRequestCode (1);
					dp.setListener (this);
					BaseActivity ba = (BaseActivity)getActivity();
					ba.showDialog (dp, "decimalpicker");
					}
				else
					{
					i = new Intent (getActivity(), DistanceConfig.class);
					options = new HashMap<String, Object>();
					options.put ("Mode", 1);
					BaseActivity.addExtrasFromHash (i, options);
					startActivityForResult (i, 3);
					}
				}
			}
		}

	/**
	 * Called only from onCreateView, so the title is not refreshed in onStart if the handicap type
	 * changes.
	 */
	public void setOptionTitle()
		{
		Race r = theApp.getCurrentRace();
		Resources res = getResources();
		if (r.getHandicap().getType() == 12)
			option.setTitle (res.getString (R.string.set_distances));
		else
			option.setTitle (res.getString (R.string.handicap_tables));
		}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
		{
		final int INTENT_HANDICAPTABLE = 1;

		// pass up the chain if it's not an intent we want
		if (requestCode != INTENT_HANDICAPTABLE)
			super.onActivityResult (requestCode, resultCode, data);

		// Only request code 1 is acted on; every other code was already handed to the superclass
		// above.
		if (resultCode == Activity.RESULT_OK)
			{
			if (requestCode == INTENT_HANDICAPTABLE)
				{
				String selected = data.getStringExtra ("Selection");
				// An empty selection, or a name with no matching event (getEventId then returns
				// 0), stores event id 0, which clears the table and shows "specify".
				int tableId = 0;
				if (!TextUtils.isEmpty (selected))
					{
					HandicapDatabaseHelper dd = theApp.getHandicapDatabase();
					tableId = dd.getEventId (selected);
					}
				Distance d = theApp.getCurrentRace().getDefaultDistance();
				d.setEventId (tableId);
				d.save();
				if (tableId > 0)
					option.setSelection (selected);
				else
					option.setSelection (getResources().getString (R.string.specify));
				}
			}
		}

	@Override
	public void onNamePickerResult (int requestCode, int resultCode, Intent data)
		{
		// NamePicker results go through onActivityResult, so both delivery paths share one handler
		// keyed on request code 1.
		onActivityResult (requestCode, resultCode, data);
		}

	@Override
	public boolean onDialogPositiveClick (DecimalPicker dp)
		{
		// we can only get here if the handicap type is 12
		if (dp.getRequestCode() == 1)
			{
			double selected = dp.getSelectedValue();
			Distance d = theApp.getCurrentRace().getDefaultDistance();
			d.setLength (selected);
			d.save();
			// The length is read back from the distance after saving; e.g. 10 shows as "10.00",
			// and 0 puts the row back to "specify".
			if (d.getLength() > 0)
				option.setSelection (String.format ("%.2f", d.getLength()));
			else
				option.setSelection (getResources().getString (R.string.specify));
			}
		return (true);
		}

	/**
	 * Cancelling leaves the stored length unchanged.
	 */
	@Override
	public void onDialogNegativeClick (@SuppressWarnings("unused") DecimalPicker dp)
		{
		}

	@Override
	public void onNamePickerNext (NamePicker namePicker, int requestCode, Intent data)
		{
		}

	@Override
	public void onNameAdded (NamePicker namePicker, String addedName, int requestCode)
		{
		}
	}
