/*
 * Shows the current race's GUID in an editable field in short string form and lets the user
 * replace it. An edit is committed either by the keyboard's Done or Enter action or when the field
 * loses focus. Both paths expand the text to full form, skip it if it matches the stored GUID,
 * validate it, apply it through setRaceGuid and then notify the host activity. The edit and
 * cancelled flags carry state between focus changes, onEditDone and keyboard callbacks.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

public class RaceGuidFragment extends Fragment {
	private EditText raceGuid;
	private TextView guidNote;
	/**
	 * True while the GUID field has focus; onKeyboardStateChanged reads it to decide whether
	 * closing the keyboard should end the edit.
	 */
	private boolean edit;
	/**
	 * Set by onEditDone just before focus is cleared, so that toggleFocus restores the stored GUID
	 * instead of committing the typed text.
	 */
	private boolean cancelled;
	/**
	 * Read only in onCreateView, so it must be set before the view is created to take effect.
	 */
	private boolean longNote;

	private RaceGuidFragmentListener listener;
	/**
	 * The soft keyboard is hidden on focus loss only when this is true.
	 */
	private boolean keyboardVisible;

	public boolean isLongNote() {
		return longNote;
	}

	public void setLongNote(boolean longNote) {
		this.longNote = longNote;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener; otherwise attaching fails with a
		// ClassCastException that names the activity.
		try {
			listener = (RaceGuidFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity
					+ " must implement RaceGuidFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Race race = FenraroApplication.getInstance().getCurrentRace(true);

		View rootView = inflater.inflate(R.layout.raceguid_fragment, container,
				false);
		raceGuid = (EditText) rootView.findViewById(R.id.raceguid);

		// Assign a new GUID if we don't have one yet
		if (race != null && TextUtils.isEmpty(race.getGuid())) {
			// Saved right away so that onStart and later comparisons find a non-empty GUID.
			race.setGuid(RaceUtils.newUUID().toString());
			race.save(false);
		}

		raceGuid.setOnEditorActionListener((v, actionId, keyEvent) -> {

            // IME_NULL covers the Enter key, so a hardware keyboard commits the same way as Done.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_NULL) {

                String guid = v.getText().toString();
                Race race1 = FenraroApplication.getInstance()
                        .getCurrentRace();

                // Both sides are full-form GUIDs compared ignoring case, so re-entering the same
                // GUID in short form or in another case does nothing and the listener is not
                // called.
                if (!RaceUtils.UUIDFromShortString(guid)
                        .equalsIgnoreCase(race1.getGuid())) {
                    if (validateGuid(guid)) {
                        setRaceGuid(RaceUtils
                                .UUIDFromShortString(guid));

                        listener.onGuidChanged();
                    }
                }
            }

            // Returning false leaves the system's default handling of the action in place.
            return false;
        });

		raceGuid.setOnFocusChangeListener(this::toggleFocus);

		guidNote = (TextView) rootView.findViewById(R.id.raceguid_note);
		
		if (longNote)
			guidNote.setText(R.string.raceguid_note);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Race race = FenraroApplication.getInstance().getCurrentRace();

		// Refilled on every start, so the field shows the stored GUID even if it changed while the
		// fragment was stopped.
		raceGuid.setText(RaceUtils.UUIDToShortString(race.getGuid()));
	}

	public void onKeyboardStateChanged(boolean isOpen) {
		keyboardVisible = isOpen;
		// Closing the keyboard during an edit clears focus, which runs the commit path in
		// toggleFocus.
		if (!isOpen && edit) {
			raceGuid.clearFocus();
		}
	}

	private void toggleFocus(View v, boolean hasFocus) {

		// Gaining focus starts an edit and drops any cancel flag left over from earlier.
		if (hasFocus) {
			edit = true;
			cancelled = false;
		} else {
			Race race = FenraroApplication.getInstance().getCurrentRace();

			// If the editor action already committed this text, the stored GUID now matches it, so
			// losing focus afterwards does not apply it a second time.
			if (!cancelled) {
				String guid = raceGuid.getText().toString();

				if (!RaceUtils.UUIDFromShortString(guid).equalsIgnoreCase(
						race.getGuid())) {
					if (validateGuid(guid)) {
						setRaceGuid(RaceUtils
								.UUIDFromShortString(guid));

						listener.onGuidChanged();
					}
				}
			} else {
				// A cancelled edit throws away the typed text.
				raceGuid.setText(RaceUtils.UUIDToShortString(race.getGuid()));
			}

			cancelled = false;
			edit = false;

			// Hide keyboard
			if (keyboardVisible) {
				// Falls back to the GUID field when no view is passed, so a window token is still
				// available.
				if (v == null)
					v = raceGuid;
				InputMethodManager imm = null;
				imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (null != imm) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	}

	public boolean isEdit() {
		return edit;
	}

	/**
	 * The caller decides whether to keep the edit; clearing focus triggers toggleFocus, which
	 * reads the flag set here.
	 */
	public void onEditDone(boolean cancelled) {
		this.cancelled = cancelled;
		raceGuid.clearFocus();
	}

	/**
	 * A short-form GUID must be exactly 12 characters, and the expanded form must parse as a UUID.
	 * On any failure the field is reset to the stored GUID, an alert naming the rejected text is
	 * shown, and false is returned.
	 */
	private boolean validateGuid(String guid) {
		boolean valid = true;

		try {
			if (RaceUtils.isShortUUID(guid) && guid.length() != 12)
				throw new IllegalArgumentException("Not a valid UUID");

			UUID.fromString(RaceUtils.UUIDFromShortString(guid));
		} catch (Exception e) {
            String alertString = String.format(getString(RaceUtils.isShortUUID(guid) ? R.string.error_invalid_shortguid : R.string.error_invalid_guid), guid);

			Race race1 = FenraroApplication.getInstance().getCurrentRace();
			raceGuid.setText(RaceUtils.UUIDToShortString(race1.getGuid()));

			showAlert(alertString);
			valid = false;
		}

		return valid;
	}

	/**
	 * The race's GUID is changed inside a database transaction, and its WS template link and ids
	 * are reset. A local template that shares the race's old GUID moves to the new one and is
	 * detached from its server race.
	 */
	private void setRaceGuid(String guid) {
		DatabaseOpenHelper db = FenraroApplication.getInstance()
				.getDatabase();
		db.beginTransaction();
		try {

			Race race = FenraroApplication.getInstance()
					.getCurrentRace();

			if (race.isRace()) {
				if (!Race.isWSTemplateId(race.getTemplateId())) {
					// If we have a template, see if it has the
					// same guid
					Race templateRace = db.getRaceById(
							race.getTemplateId(), 0);
					// Move the template to the new guid as well
					// and detach it from its server race
					if (templateRace != null
							&& templateRace.getGuid().equals(
									race.getGuid())) {
						templateRace.setGuid(guid);
						templateRace.setWsRaceId(0);
						templateRace.save(false);
					}
				}
			}

			race.setGuid(guid);

			if (Race.isWSTemplateId(race.getTemplateId()))
				race.setTemplateId(0);
			// Mark for new guid.
			race.resetIds();

			// This line is reached only when no exception was thrown; endTransaction runs in the
			// finally block either way.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void showAlert(String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(getString(R.string.OK),
				(dialog, id) -> dialog.dismiss());
		alertBuilder.create().show();
	}

	/**
	 * onGuidChanged is called only after a validated GUID that differs from the stored one has
	 * been applied.
	 */
	public interface RaceGuidFragmentListener {
		void onGuidChanged();
	}
}
