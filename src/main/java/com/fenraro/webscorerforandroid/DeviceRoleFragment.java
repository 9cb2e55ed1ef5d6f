/*
 * onCreateView reads the current race and builds the radio group and help line in code. It also
 * sets the checked role and whether the buttons may change it. A change of role is written to the
 * race, saved, shown in the help line and passed to the activity through the listener set in
 * onAttach. showHelp keeps the activity's help choice across view rebuilds.
 * setListViewHeightBasedOnChildren is a separate sizing helper for list views.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Lets the user choose whether this device is the master or a helper in multi-device timing. The
 * choice is saved in the current race and reported to the activity, which must implement
 * DeviceRoleListener. Below the choice a help line tells what the chosen role does at the start.
 * The role is fixed once the race has started.
 */
public class DeviceRoleFragment extends Fragment {

	public interface DeviceRoleListener {
		void onDeviceRole(Race.DeviceRole newRole);
	}

	private DeviceRoleListener listener;
	private Race race;
	private TextView helpText;
	/**
	 * null until the activity or onCreateView decides; a Boolean so that "not decided" differs
	 * from false.
	 */
	private Boolean showHelp;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// An activity that does not implement DeviceRoleListener still works; role changes are
		// then only saved.
		listener = context instanceof DeviceRoleListener ? (DeviceRoleListener) context : null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		race = FenraroApplication.getInstance().getCurrentRace();

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = RaceUtils.dip2px(context, 8);
		layout.setPadding(pad, pad, pad, pad);

		RadioGroup roles = new RadioGroup(context);
		roles.setOrientation(RadioGroup.HORIZONTAL);
		RadioButton master = new RadioButton(context);
		// The group checks and reports buttons by id, so each needs a unique one.
		master.setId(View.generateViewId());
		master.setText(R.string.master);
		roles.addView(master, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		RadioButton helper = new RadioButton(context);
		helper.setId(View.generateViewId());
		helper.setText(R.string.helper);
		roles.addView(helper, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		layout.addView(roles, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		helpText = new TextView(context);
		layout.addView(helpText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (race != null) {
			// Any role but Client shows as master. The role is checked here, before the change
			// listener is set, so this check triggers no save.
			roles.check(race.getRole() == Race.DeviceRole.Client ? helper.getId() : master.getId());
			boolean enabled = !race.isStarted();
			master.setEnabled(enabled);
			helper.setEnabled(enabled);
			updateHelpText();
			// Until the activity says otherwise, help is shown for every mode but split time.
			if (showHelp == null)
				showHelp = race.getTimingMode() != Race.TimingMode.SplitTime;
		}
		// With no race and no call from the activity, the help stays hidden.
		helpText.setVisibility(showHelp != null && showHelp ? View.VISIBLE : View.GONE);

		roles.setOnCheckedChangeListener((group, checkedId) -> {
			if (race == null)
				return;
			Race.DeviceRole newRole = checkedId == helper.getId() ? Race.DeviceRole.Client : Race.DeviceRole.Server;
			// Checking the role already held changes nothing and saves nothing.
			if (race.getRole() == newRole)
				return;
			race.setRole(newRole);
			race.save(false);
			updateHelpText();
			if (listener != null)
				listener.onDeviceRole(newRole);
		});
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		helpText = null;
	}

	public void showHideHelpText(boolean show) {
		// Stored so the next onCreateView applies it too.
		showHelp = show;
		if (helpText != null)
			helpText.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateHelpText() {
		String[] byRole = getResources().getStringArray(R.array.startrace_byrole);
		int index = race.getRole().toInteger();
		// A role index past the end of the array shows no help.
		helpText.setText(index < byRole.length ? byRole[index] : "");
	}

	/**
	 * Sets a list's height to the sum of its rows and dividers, so a list inside a scrolling
	 * screen shows all rows instead of scrolling on its own.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		// Once the list has a width, rows are measured at most that wide; otherwise they take
		// their own width.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// A fresh row view is made for each position, with no reuse.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Dividers sit only between rows: 3 rows of 40px with 1px dividers give 122px, plus
		// padding.
		if (count > 1)
			height += listView.getDividerHeight() * (count - 1);
		height += listView.getPaddingTop() + listView.getPaddingBottom();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			return;
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
