/*
 * Edits two team-scoring settings of the current race: the points given for first place, and
 * whether the number of racers is used. The switch writes and saves at once. The points row opens
 * a single-choice NamePicker, and its result is parsed, saved and shown. onStart reloads both
 * controls from the stored settings each time the fragment becomes visible.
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

public class HighPointsFragment extends Fragment
     implements NamePicker.NamePickerListener, SelectionView.SelectionViewListener {

  private SelectionView pointsForFirst;
  private WsSwitch useNoRacers;
  private Race race;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    race = FenraroApplication.getInstance().getCurrentRace();
    View view = inflater.inflate(R.layout.highpoints, container, false);
    pointsForFirst = view.findViewById(R.id.pointsforfirst);
    pointsForFirst.setListener(this);
    useNoRacers = view.findViewById(R.id.numberofracers);
    // Each toggle is saved immediately, with no separate confirm step.
    useNoRacers.setOnCheckedChangeListener(
        (button, isOn) -> {
          race.getTeamScoring().setUseNumberOfRacers(isOn);
          race.getTeamScoring().save();
        });
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    race = FenraroApplication.getInstance().getCurrentRace();
    Resources resources = getResources();
    TeamScoring teamScoring = race.getTeamScoring();
    useNoRacers.set(teamScoring.useNumberOfRacers());
    // A value of zero or below means no points are set, so the row shows the "specify" prompt
    // instead of a number.
    if (teamScoring.getPointsForFirst() > 0)
      pointsForFirst.setSelection(Integer.toString(teamScoring.getPointsForFirst()));
    else pointsForFirst.setSelection(resources.getString(R.string.specify));
  }

  @Override
  public void svOnSelectionClicked(SelectionView selectionView, TextView textView) {
    Intent intent = new Intent(getActivity(), NamePicker.class);
    HashMap<String, Object> extras = new HashMap<>();
    extras.put("ListType", 15);
    extras.put("ChoiceMode", 1);
    extras.put("AllowUnselect", true);
    extras.put("Context", 0);
    // The current value is pre-checked only when one is set. An unset value opens the list with
    // nothing checked.
    if (race.getTeamScoring().getPointsForFirst() > 0) {
      ArrayList<String> selection = new ArrayList<>();
      selection.add(Integer.toString(race.getTeamScoring().getPointsForFirst()));
      extras.put("Checked", selection);
    }
    BaseActivity.addExtrasFromHash(intent, extras);
    NamePicker namePicker = NamePicker.newInstance(intent, 1);
    namePicker.setListener(this);
    namePicker.show(getFragmentManager(), "name_picker");
  }

  @Override
  public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
    // requestCode 1 matches the code passed to newInstance in svOnSelectionClicked.
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      String selection = data.getStringExtra("Selection");
      int points = 0;
      // A null selection stores 0, and the row then shows the prompt. A selection of "25" stores
      // 25 and shows it. A non-numeric string would make parseInt throw NumberFormatException.
      if (selection != null) points = Integer.parseInt(selection);
      race.getTeamScoring().setPointsForFirst(points);
      race.getTeamScoring().save();

      if (points > 0) pointsForFirst.setSelection(selection);
      else pointsForFirst.setSelection(getResources().getString(R.string.specify));
    }
  }

  @Override
  public void onNamePickerNext(NamePicker namePicker, int requestCode, Intent data) {}

  @Override
  public void onNameAdded(NamePicker namePicker, String name, int requestCode) {}
}
