/*
 * Hosts a TimeEditor keypad inside a fragment and hands the fragment to a listener once the view
 * exists, so the host can set up the editor through getTimeEditor. The listener is either given in
 * advance with setListener or taken from the attaching activity. The three Object fields are
 * opaque storage that the host can read back later.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TimeEditFragment extends Fragment {
	private TimeEditor timeEditor;
	private TimeEditFragmentListener listener;
	private Object contextObject;
	private Object contextObject2;
	private Object userObject;
	
	public static interface TimeEditFragmentListener {
		void onTimeEditViewCreated(TimeEditFragment teFrag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A listener supplied through setListener before attach takes precedence, and in that
			// case the activity need not implement the interface.
			if (listener == null) {
				listener = (TimeEditFragmentListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TimeEditFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.timeeditor_fragment, container, false);
        // getTimeEditor returns whatever this lookup found in the inflated layout.
        timeEditor = (TimeEditor) view.findViewById(R.id.timeeditor);
        return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (listener != null) {
			// This runs on every start, not only the first, so the callback can fire again after
			// the fragment is restarted.
			listener.onTimeEditViewCreated(this);
		}
	}

	public TimeEditFragmentListener getListener() {
		return listener;
	}
	public void setListener(TimeEditFragmentListener listener) {
		this.listener = listener;
	}

	public TimeEditor getTimeEditor() {
		return timeEditor;
	}
	public void setTimeEditor(TimeEditor timeEditor) {
		this.timeEditor = timeEditor;
	}

	public Object getContextObject() {
		return contextObject;
	}
	public void setContextObject(Object contextObject) {
		this.contextObject = contextObject;
	}

	public Object getContextObject2() {
		return contextObject2;
	}
	public void setContextObject2(Object contextObject2) {
		this.contextObject2 = contextObject2;
	}

	public Object getUserObject() {
		return userObject;
	}
	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}
}
