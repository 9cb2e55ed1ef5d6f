/*
 * onCreateDialog builds all the views in code and keeps them in the shared fields. onStart calls
 * updateStatus, which subclasses override to fill those views. Subclasses pass broadcasts to
 * addTrace, which keeps at most MAX_TRACE_LINES lines. The close button and cancelling both go
 * through onDismissClicked, where subclasses unregister before the dialog is dismissed.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Base of the status dialogs of a timing device (chip reader, photocell). It shows the device
 * name, its status, an optional help line, the shortest lap row, a suspend/resume button and the
 * trace lines the device broadcasts while the dialog is open. Subclasses fill the views in
 * updateStatus and release their receivers in onDismissClicked.
 */
public abstract class DeviceStatus extends DialogFragment {

	/**
	 * What a status dialog asks of the device it shows.
	 */
	public interface DeviceStatusInterface {
		public String getName();
		public boolean isClient();
		public boolean isConnected(boolean all);
		public boolean isStarted(boolean all);
		public boolean isSuspended();
		public void resume();
		public void suspend();
	}

	/**
	 * Trace lines kept on screen; older lines are dropped first.
	 */
	private static final int MAX_TRACE_LINES = 200;

	protected Race race;
	protected TextView name;
	protected TextView status;
	protected TextView help;
	protected SelectionView shortestLap;
	protected Button suspendButton;
	private TextView trace;
	private ScrollView traceScroll;
	/**
	 * Counts the lines in trace, so the oldest line can be dropped without counting newlines.
	 */
	private int traceLines;

	/**
	 * Builds the dialog and its views. The title comes from the "Title" argument. The suspend
	 * button starts hidden; subclasses show it when the device can be suspended.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		race = FenraroApplication.getInstance().getCurrentRace();

		int pad = RaceUtils.dip2px(activity, 12);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		name = new TextView(activity);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		layout.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		status = new TextView(activity);
		layout.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		help = new TextView(activity);
		help.setVisibility(View.GONE);
		layout.addView(help, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// SelectionView makes its child views when inflation finishes, so built in code it is
		// finished here by hand.
		shortestLap = new SelectionView(activity);
		shortestLap.onFinishInflate();
		shortestLap.setTitle(getString(R.string.select_shortest_lap));
		layout.addView(shortestLap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		suspendButton = new Button(activity);
		suspendButton.setVisibility(View.GONE);
		layout.addView(suspendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		traceScroll = new ScrollView(activity);
		trace = new TextView(activity);
		trace.setTypeface(Typeface.MONOSPACE);
		traceScroll.addView(trace, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A fixed 160dp height makes the trace scroll inside the dialog instead of growing it.
		layout.addView(traceScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RaceUtils.dip2px(activity, 160)));

		// Without arguments, or without that key, the dialog has no title.
		String title = getArguments() != null ? getArguments().getString("Title") : null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setView(layout);
		// The close button goes through onDismissClicked so subclasses release their receivers
		// first.
		builder.setPositiveButton(R.string.close, (dialog, which) -> onDismissClicked(dialog));
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The views show the device's state from the moment the dialog appears; broadcasts keep
		// it current afterwards.
		updateStatus();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back or a touch outside closes the dialog like the close button.
		onDismissClicked(dialog);
		super.onCancel(dialog);
	}

	/**
	 * Closes the dialog. Subclasses release what they registered, then call this.
	 */
	protected void onDismissClicked(DialogInterface dialog) {
		dialog.dismiss();
	}

	/**
	 * Subclasses set name, status, help and the button text from the device, then call this.
	 * The base has nothing of its own to refresh.
	 */
	protected void updateStatus() {
	}

	/**
	 * Appends the "debug" text of a device broadcast as a trace line and scrolls to it.
	 */
	protected void addTrace(Intent intent) {
		String line = intent.getStringExtra("debug");
		// Broadcasts without text, or arriving before the views exist, are ignored.
		if (line == null || trace == null)
			return;

		CharSequence text = trace.getText();
		if (traceLines >= MAX_TRACE_LINES) {
			int cut = text.toString().indexOf('\n');
			// A text without a newline is a single line, so it is cleared.
			text = cut >= 0 ? text.subSequence(cut + 1, text.length()) : "";
			traceLines--;
		}
		// No newline goes before the first line.
		trace.setText(text.length() == 0 ? line : text + "\n" + line);
		traceLines++;
		// Posted so the scroll runs after the longer text is laid out.
		traceScroll.post(() -> traceScroll.fullScroll(View.FOCUS_DOWN));
	}

	protected void hideShortestLap(boolean hide) {
		// Call only after onCreateDialog has made the view.
		shortestLap.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	protected void hideSuspendButton(boolean hide) {
		suspendButton.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
}
