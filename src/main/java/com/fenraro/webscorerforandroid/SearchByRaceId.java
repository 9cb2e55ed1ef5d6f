/*
 * Fragment that collects a numeric race id through an on-screen NumPad and passes it to the host
 * activity. Tapping the id field shows the pad. Each key or delete callback copies the pad's
 * string into the field. Enter with a non-empty string calls the host's onSubmitClicked and then
 * hides the pad.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SearchByRaceId extends Fragment implements InputMethod.InputListener {

	public interface SearchRacebyIdListener {
		void onSubmitClicked(SearchByRaceId searchByRaceId, String raceId);
	}

	private SearchRacebyIdListener listener;

	private TextView raceId;
	private NumPad numpad;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement SearchRacebyIdListener; any other host fails at attach
		// time with a ClassCastException that names the activity.
		try {
			listener = (SearchRacebyIdListener)activity;
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement SearchRacebyIdListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View views =  inflater.inflate(R.layout.searchraces_byid, container, false);
		
		raceId = views.findViewById(R.id.raceid);
		raceId.setOnClickListener(v -> {
			numpad.setVisibility(View.VISIBLE);
		});
		
		numpad = views.findViewById(R.id.numpad);
		numpad.hideCustomButton(true);
		numpad.setMaxDigits(10);
		numpad.setListener(this);

		return views;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void numPadNumKeyClicked(InputMethod inputMethod, String str) {
		raceId.setText(str);
	}

	@Override
	public void numPadEnterClicked(InputMethod inputMethod, String str) {
		// An empty string never reaches the listener, and the pad stays visible.
		if (str.isEmpty()) {
			return;
		}
		
		if (listener != null) {
			listener.onSubmitClicked(this, str);
		}
		
		// The pad is hidden even when no listener is attached.
		numpad.setVisibility(View.GONE);
	}

	@Override
	public void numPadDeleteClicked(InputMethod inputMethod, String str) {
		raceId.setText(str);
	}

	@Override
	public void numPadCustomKeyClicked(InputMethod inputMethod, int keyId, String str) {
	}
}
