/*
 * Edits a race's live-result settings and shows its live URL and status. The settings are private
 * results, sport, email sending with its language, notes and results link, and the race
 * description. onCreateView wires views to the race and its listeners. onStart copies the race's
 * values into the views and, for an active race, starts a two-second poll of the RaceTimer and
 * asks it to begin live updates; onStop undoes both. The two notes fields share an edit cycle:
 * gaining focus sets editMode to the field's tag, and losing focus either saves or restores the
 * text depending on cancelled. The host listener hears about status changes and about edits
 * starting and ending.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class LiveSettingsFragment extends Fragment
        implements SelectionView.SelectionViewListener, NamePicker.NamePickerListener {
  private FenraroApplication theApp;
  private Race race;
  private OnLiveSettingsListener listener;
  private WsSwitch privateResults;
  private SelectionView sportType;
  private WsSwitch sendEmail;
  private SelectionView emailLanguage;
  private EditText emailNotes;
  private TextView enotesLabel;
  private EditText raceNotes;
  private TextView raceUrl;
  private TextView liveStatus;
  private View separator;
  /**
   * Controls whether the URL, status and separator are shown, and whether onStart and onStop drive
   * the poll timer and live updates, so it must be set before onStart for it to take effect.
   */
  private boolean activeRace;
  /**
   * Non-null exactly while the status poll is scheduled; startUpdateTask and stopUpdateTask are
   * the only writers.
   */
  private Timer timer;
  /**
   * Zero when no notes field is being edited, otherwise the numeric tag of the focused field
   * (emailNotesTag or raceNotesTag); it survives recreation through the saved instance state.
   */
  private int editMode;
  private int emailNotesTag;
  private int raceNotesTag;
  /**
   * Set by cancelClicked just before focus is cleared, so the focus-loss handler restores the
   * stored text instead of saving the edited text.
   */
  private boolean cancelled;
  private WsSwitch linkSwitch;
  /**
   * Pixel gap between the root view height and the visible frame that counts as an open soft
   * keyboard.
   */
  private int minSoftkbDiff;
  private View activityRootView;
  protected boolean keyboardVisible;

  public boolean isActiveRace() {
    return activeRace;
  }

  public void setActiveRace(boolean activeRace) {
    this.activeRace = activeRace;
  }

  /**
   * The null check lets callers set the status before onCreateView has created the status view.
   */
  public void setStatus(String text) {
    if (liveStatus != null) {
      liveStatus.setText(text);
    }
  }

  private boolean isEditing() {
    return editMode != 0;
  }

  /**
   * The level passed to onStatusChanged comes from updateStatus: 0 for a plain or last-update
   * message, 1 for a live abort, 2 for a status message from the timer.
   */
  public interface OnLiveSettingsListener {
    void onStatusChanged(LiveSettingsFragment fragment, int level, String text);

    void onBeginEdit(LiveSettingsFragment fragment, EditText editText);

    void onEndEdit(LiveSettingsFragment fragment, EditText editText);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // If the activity does not implement the interface, listener is left unset and can be supplied
    // through setListener instead.
    try {
      listener = (OnLiveSettingsListener) activity;
    } catch (ClassCastException e) {
      // no listener
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // For example, a 640 dpi screen uses a 200 pixel threshold, and anything lower uses 100.
    if (RaceUtils.getScreenDpi() >= 640) {
      minSoftkbDiff = 200;
    } else {
      minSoftkbDiff = 100;
    }

    View view = inflater.inflate(R.layout.livesettings, container, false);
    theApp = FenraroApplication.getInstance();
    race = theApp.getCurrentRace(true);

    // Restoring editMode lets the block at the end of this method put focus back into the field
    // that was being edited before recreation.
    if (savedInstanceState != null) {
      editMode = savedInstanceState.getInt("EditMode", 0);
    } else {
      editMode = 0;
    }

    // Code for detecting virtual keyboard
    ViewGroup content = (ViewGroup) getActivity().findViewById(android.R.id.content);
    activityRootView = content.getChildAt(0);

    if (activityRootView != null) {
      activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = activityRootView.getRootView().getHeight();
        // Example: a root height of 1920 with a visible frame of 1200 gives 720, which is above
        // the threshold. While the keyboard stays shown, every layout pass reports it again, but
        // the hidden state is reported only on the change from visible to hidden.
        int heightDiff = screenHeight - (r.bottom - r.top);

        if (heightDiff > minSoftkbDiff) { // if more than 100 (200 on high-res) pixels, its probably a keyboard...
          keyboardVisible = true;
          onKeyboardStateChanged(true);
        } else {
          boolean keyboardWasVisible = keyboardVisible;
          keyboardVisible = false;

          if (keyboardWasVisible) {
            onKeyboardStateChanged(false);
          }
        }
      });
    }

    privateResults = (WsSwitch) view.findViewById(R.id.private_switch);
    privateResults.setOnCheckedChangeListener((v, checked) -> {
      // In promo mode nothing is saved and the switch cannot be turned off: unchecking it sets it
      // back to true.
      if (!theApp.isPromo()) {
        Race currentRace = theApp.getCurrentRace();

        currentRace.setPrivate(checked);
        currentRace.save(false);

        // A live race being timed is told about the change and its live version is bumped, so the
        // new setting is published.
        if (activeRace && currentRace.liveRace()) {
          RaceTimer timer = FenraroApplication.getInstance().getRaceTimer();

          if (timer != null) {
            timer.raceUpdated(false, false);
            timer.incrementLiveVersion();
          }
        }
      } else if (!checked) {// unchecking it
        privateResults.set(true);
      }
    });

    sportType = (SelectionView) view.findViewById(R.id.sport_type);
    sportType.setListener(this);

    sendEmail = (WsSwitch) view.findViewById(R.id.email_switch);
    sendEmail.setOnCheckedChangeListener((v, checked) -> {
      Race currentRace = theApp.getCurrentRace();

      // Email sending can only be enabled when at least one racer has an email address; otherwise
      // an alert is shown and the switch is set back to off.
      if (currentRace.anyRacerWithEmail()) {
        currentRace.setSendEmail(checked);
        showHideEmailControls(checked);
        currentRace.save(false);

        if (activeRace && currentRace.liveRace()) {
          RaceTimer timer = FenraroApplication.getInstance().getRaceTimer();

          if (timer != null) {
            timer.raceUpdated(false, false);
            timer.incrementLiveVersion();
          }
        }
      } else {
        BaseDialog.showAlert(getActivity(), null, getString(R.string.error_no_email), getString(R.string.OK));
        sendEmail.set(false);
      }
    });

    emailLanguage = (SelectionView) view.findViewById(R.id.email_language);
    emailLanguage.setListener(this);

    linkSwitch = (WsSwitch) view.findViewById(R.id.link_switch);
    linkSwitch.setOnCheckedChangeListener((v, checked) -> {
      // Saves on the race fetched in onCreateView and, unlike the other switches, does not bump
      // the live version.
      race.setIncludeResultsLink(checked);
      race.save(false);
    });

    emailNotes = (EditText) view.findViewById(R.id.enotes);
    // The view's tag is parsed as an integer and identifies this field in editMode and
    // toggleFocus; if the tag is not an integer, the field keeps its default of 0.
    Scanner sc = new Scanner(emailNotes.getTag().toString());

    if (sc.hasNextInt()) {
      emailNotesTag = sc.nextInt();
    }

    if (race != null) {
      emailNotes.setText(race.getEmailNotes());
    }

    emailNotes.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
      // Done, or Enter on a hardware keyboard (IME_NULL), saves the text at once; returning false
      // leaves the action unconsumed so default handling still runs.
      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
        CharSequence newText = v.getText();

        race.setEmailNotes(newText.toString());
        race.save(false);
      }

      return false;
    });

    emailNotes.setOnFocusChangeListener((v, hasFocus) -> {
      toggleFocus(v, hasFocus, emailNotesTag);
    });

    enotesLabel = (TextView) view.findViewById(R.id.enoteslabel);
    raceNotes = (EditText) view.findViewById(R.id.racenotes);
    sc = new Scanner(raceNotes.getTag().toString());
    if (sc.hasNextInt()) {
      raceNotesTag = sc.nextInt();
    }
    if (race != null) {
      raceNotes.setText(race.getDescription());
    }

    raceNotes.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
        CharSequence newText = v.getText();

        race.setDescription(newText.toString());
        race.save(false);
      }

      return false;
    });

    // Race notes follow the same focus cycle as email notes, told apart by their tag.
    raceNotes.setOnFocusChangeListener((v, hasFocus) -> toggleFocus(v, hasFocus, raceNotesTag));
    raceUrl = (TextView) view.findViewById(R.id.raceurl);
    liveStatus = (TextView) view.findViewById(R.id.livestatus);
    separator = view.findViewById(R.id.separator);

    // Screens narrower than 600dp give the URL two lines.
    if (RaceUtils.getScreenDPWidth() < 600) {
      raceUrl.setLines(2);
    }

    if (isEditing()) {
      if (editMode == raceNotesTag) {
        raceNotes.requestFocus();
      } else {
        emailNotes.requestFocus();
      }
    }

    return view;
  }

  @Override
  public void onStart() {
    Log.d("LSF", "onStart");
    super.onStart();

    // Without a race, the views keep their layout defaults and no polling starts.
    if (race == null) {
      return;
    }

    privateResults.set(race.isPrivate());
    sendEmail.set(race.isSendEmail());
    linkSwitch.set(race.isIncludeResultsLink());
    // Relay races hide the email switch, which in turn hides all of the email controls.
    sendEmail.setVisibility(race.relayRace() ? View.GONE : View.VISIBLE);
    showHideEmailControls(sendEmail.getVisibility() == View.VISIBLE && race.isSendEmail());

    if (!TextUtils.isEmpty(race.getSport())) {
      sportType.setSelection(race.getSport());
    } else {
      sportType.setSelection(getResources().getString(R.string.specify_sport));
    }

    // The stored language code is mapped to its display name; an unknown or empty code gives an
    // empty string, and the placeholder text is shown instead.
    String language = languageCodeToLanguage(race.getLanguage());

    if (!TextUtils.isEmpty(language)) {
      emailLanguage.setSelection(language);
    } else {
      emailLanguage.setSelection(getResources().getString(R.string.specify_language));
    }

    raceNotes.setText(race.getDescription());
    emailNotes.setText(race.getEmailNotes());
    if (race.getUrl() != null) {
      raceUrl.setText("URL: " + race.getUrl());
    }

    // Cleared here and filled in by the poll timer.
    liveStatus.setText("");
    raceUrl.setVisibility(activeRace ? View.VISIBLE : View.GONE);
    liveStatus.setVisibility(activeRace ? View.VISIBLE : View.GONE);
    separator.setVisibility(raceUrl.getVisibility());

    // Live updates are only switched on when the race is live and has a sport; see
    // toggleLiveUpdates.
    if (activeRace) {
      startUpdateTask();
      toggleLiveUpdates(race.liveRace());
    }
  }

  @Override
  public void onStop() {
    Log.d("LSF", "onStop");
    super.onStop();

    // toggleLiveUpdates(false) acts only when the race is not live, so a live race keeps
    // publishing after this fragment stops.
    if (activeRace) {
      stopUpdateTask();
      toggleLiveUpdates(false);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("EditMode", editMode);
  }

  private void showHideEmailControls(boolean show) {
    // The language picker, link switch, notes label and notes field all follow one visibility.
    emailLanguage.setVisibility(show ? View.VISIBLE : View.GONE);
    linkSwitch.setVisibility(emailLanguage.getVisibility());
    enotesLabel.setVisibility(emailLanguage.getVisibility());
    emailNotes.setVisibility(emailLanguage.getVisibility());
  }

  private void startUpdateTask() {
    // Update log and status regularly
    if (timer == null) {
      timer = new Timer();

      TimerTask doAsyncTask = new TimerTask() {
        @Override
        public void run() {
          try {
            updateStatus();
          } catch (Exception e) {
            // ignore
          }
        }
      };

      // Runs immediately and then every 2000 ms on the Timer's own thread. Exceptions are
      // swallowed because an uncaught exception would end the Timer thread and stop all later
      // polls.
      timer.scheduleAtFixedRate(doAsyncTask, 0, 2000L);
    }
  }

  private void stopUpdateTask() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Called off the UI thread, so it posts its work to the activity. isAdded is checked again
   * inside the posted block because the fragment can detach between posting and running.
   */
  private void updateStatus() {
    Activity activity = getActivity();

    if (activity == null || !isAdded()) {
      return;
    }

    activity.runOnUiThread(() -> {
      if (!isAdded()) {
        return;
      }

      // The URL text is rewritten only when it is empty or no longer contains the race's current
      // URL.
      if (race.getUrl() != null && (TextUtils.isEmpty(raceUrl.getText())
              || !raceUrl.getText().toString().contains(race.getUrl()))) {
        raceUrl.setText("URL: " + race.getUrl());
      }

      RaceTimer timer = FenraroApplication.getInstance().getRaceTimer();

      if (timer != null) {
        int status = 0;
        long lastLiveUpdate = timer.getLastLiveUpdate();
        String lastLiveStatus = timer.getLastLiveStatus();

        // Precedence: a timer status message wins (level 2), then an abort reason (level 1), then
        // the time of the last update, then blank. For example, a lastLiveUpdate in epoch
        // milliseconds is shown as local time such as 14:05:09.
        if (lastLiveStatus == null) {
          if (timer.getLiveAbort() != null) {
            liveStatus.setText(getResources().getString(R.string.status_with_colon) + " " + timer.getLiveAbort());
            status = 1;
          } else if (lastLiveUpdate > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String time = sdf.format(new Date(lastLiveUpdate));

            liveStatus.setText(getResources().getString(R.string.last_update) + " " + time);
          } else {
            liveStatus.setText("");
          }
        } else {
          liveStatus.setText(getResources().getString(R.string.status_with_colon) + " " + lastLiveStatus);
          status = 2;
        }

        listener.onStatusChanged(LiveSettingsFragment.this, status, liveStatus.getText().toString());
      }
    });
  }

  /**
   * Turning on requires a live race with a sport: it starts live updates and pushes one update
   * right away. Turning off acts only when the race is not live: split-time races stop updates,
   * and other races have their live data erased.
   */
  private void toggleLiveUpdates(boolean on) {
    RaceTimer timer = FenraroApplication.getInstance().getRaceTimer();

    if (timer != null) {
      if (on) {
        if (race.liveRace() && !TextUtils.isEmpty(race.getSport())) {
          Log.d("LSF", "Turn ON live updates");
          timer.startLiveUpdates();
          timer.raceUpdated(false, false); // start update
          timer.incrementLiveVersion();
        }
      } else if (!race.liveRace()) {
        Log.d("LSF", "Turn OFF live updates");

        if (race.isSplitTime()) {
          timer.stopLiveUpdates();
        } else {
          timer.eraseLiveData();
        }
      }
    }
  }

  /**
   * Any tag other than raceNotesTag is treated as the email notes field. Gaining focus starts an
   * edit and notifies the listener. Losing focus saves or restores the text, resets the edit
   * state, hides the keyboard if it is shown, and then notifies the listener that the edit ended.
   */
  private void toggleFocus(View v, boolean hasFocus, int tag) {
    EditText which;

    if (tag == raceNotesTag) {
      which = raceNotes;
    } else {
      which = emailNotes;
    }

    if (hasFocus) {
      editMode = tag;
      cancelled = false;
      listener.onBeginEdit(LiveSettingsFragment.this, which);
    } else {
      if (!cancelled) {
        CharSequence newText = which.getText();

        if (tag == raceNotesTag) {
          race.setDescription(newText.toString());
        } else {
          race.setEmailNotes(newText.toString());
        }

        race.save(false);
      } else {
        if (tag == raceNotesTag) {
          raceNotes.setText(race.getDescription());
        } else {
          emailNotes.setText(race.getEmailNotes());
        }
      }

      cancelled = false;
      editMode = 0;

      if (keyboardVisible) {
        // Falls back to the email notes view so a window token is still available for hiding the
        // keyboard.
        if (v == null) {
          v = emailNotes;
        }

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }

      listener.onEndEdit(LiveSettingsFragment.this, which);
    }
  }

  private void onKeyboardStateChanged(boolean isVisible) {
    // Hiding the keyboard while editing ends the edit by clearing focus, which saves the text
    // through toggleFocus unless cancelClicked set cancelled.
    if (!isVisible && isEditing()) {
      if (editMode == raceNotesTag) {
        raceNotes.clearFocus();
      } else {
        emailNotes.clearFocus();
      }
    }
  }

  // Ends the edit and discards it; losing focus restores the saved text
  public void cancelClicked(View view) {
    if (isEditing()) {
      cancelled = true;

      if (editMode == raceNotesTag) {
        raceNotes.clearFocus();
      } else {
        emailNotes.clearFocus();
      }
    }
  }

  // Ends the edit and keeps it; losing focus saves the text
  public void doneClicked(View view) {
    cancelled = false;

    if (isEditing()) {
      if (editMode == raceNotesTag) {
        raceNotes.clearFocus();
      } else {
        emailNotes.clearFocus();
      }
    }
  }

  @Override
  public void svOnSelectionClicked(SelectionView sv, TextView tv) {
    // The views are matched by identity against the two fields.
    if (sv == sportType) {
      selectSportType();
    } else if (sv == emailLanguage) {
      selectLanguage();
    }
  }

  /**
   * Opens the single-choice picker dialog with the current sport pre-checked; the choice comes
   * back through onNamePickerResult because this fragment is its listener.
   */
  private void selectSportType() {
    Intent intent = new Intent(getActivity(), NamePicker.class);
    HashMap<String, Object> options = new HashMap<>();

    options.put("ListType", 11);
    options.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);

    List<String> checked = new ArrayList<>();

    if (!TextUtils.isEmpty(race.getSport())) {
      checked.add(race.getSport());
    }

    options.put("Checked", checked);
    BaseActivity.addExtrasFromHash(intent, options);

    NamePicker dlg = NamePicker.newInstance(intent, R.id.sport);

    dlg.setListener(this);
    dlg.show(getFragmentManager(), "name_picker");
  }

  /**
   * Launches the single-select list activity over the languages array, with the current language
   * pre-checked by its display name; the result arrives in onActivityResult under the request code
   * R.id.email_language.
   */
  protected void selectLanguage() {
    Intent intent = new Intent(getActivity(), ListPicker.class);
    HashMap<String, Object> options = new HashMap<>();
    Resources res = getResources();

    options.put("MultiSelect", false);
    options.put("Title", res.getString(R.string.select_language));
    options.put("Help", res.getString(R.string.select_language_help));
    options.put("First", 1);
    options.put("Last", 0);

    String[] languages = res.getStringArray(R.array.languages);
    ArrayList<String> extras = new ArrayList<>();

    Collections.addAll(extras, languages);
    options.put("Extras", extras);

    List<String> checked = new ArrayList<>();

    if (!TextUtils.isEmpty(race.getLanguage())) {
      checked.add(languageCodeToLanguage(race.getLanguage()));
    }

    options.put("Checked", checked);
    BaseActivity.addExtrasFromHash(intent, options);
    startActivityForResult(intent, R.id.email_language);
  }

  /**
   * languages and language_codes are read as parallel arrays: a case-insensitive match on codes at
   * index i returns languages[i]. An empty, null or unmatched code gives an empty string.
   */
  private String languageCodeToLanguage(String code) {
    if (TextUtils.isEmpty(code)) {
      return "";
    }

    String[] languages = getResources().getStringArray(R.array.languages);
    String[] codes = getResources().getStringArray(R.array.language_codes);

    for (int i = 0; i < codes.length; i++) {
      if (code.equalsIgnoreCase(codes[i])) {
        return languages[i];
      }
    }

    return "";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == R.id.email_language) {
        // Indexes are positions in the languages array and are used directly as positions in
        // codes; only the first selection is applied.
        int[] selections = data.getIntArrayExtra("Indexes");

        if (selections != null && selections.length > 0) {
          String[] languages = getResources().getStringArray(R.array.languages);
          String[] codes = getResources().getStringArray(R.array.language_codes);

          race.setLanguage(codes[selections[0]]);
          race.save(false);
          emailLanguage.setSelection(languages[selections[0]]);
          Log.d("LSF", "Selected language:" + codes[selections[0]]);

          // Update the live version
          RaceTimer timer = FenraroApplication.getInstance().getRaceTimer();

          // Pushes the new email language to the live results when a race timer exists.
          if (timer != null) {
            timer.raceUpdated(false, false);
            timer.incrementLiveVersion();
          }
        }
      }
    }
  }

  /**
   * Adding names is not offered from this screen, so there is nothing to do here.
   */
  @Override
  public void onNameAdded(NamePicker picker, String name, int nameTag) {
  }

  @Override
  public void onNamePickerResult(int requestCode, int resultCode, Intent intent) {
    if (resultCode == Activity.RESULT_OK) {
      String selection = intent.getStringExtra("Selection");

      // The selection is saved even when it is empty, and the placeholder is then shown. A
      // non-empty sport tries to start live updates; an empty one takes the off path, which acts
      // only when the race is not live.
      race.setSport(selection);
      race.save(false);

      if (!TextUtils.isEmpty(selection)) {
        sportType.setSelection(selection);
      } else {
        sportType.setSelection(getResources().getString(R.string.specify_sport));
      }

      toggleLiveUpdates(!TextUtils.isEmpty(selection));
    }
  }

  /**
   * This screen has no next-step flow, so there is nothing to do here.
   */
  @Override
  public void onNamePickerNext(NamePicker picker, int nameTag, Intent intent) {
  }

  public OnLiveSettingsListener getListener() {
    return listener;
  }

  /**
   * Lets the host supply a listener when the attaching activity does not implement the interface.
   */
  public void setListener(OnLiveSettingsListener listener) {
    this.listener = listener;
  }
}
