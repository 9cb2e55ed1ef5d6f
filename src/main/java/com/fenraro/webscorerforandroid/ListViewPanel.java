/*
 * Base activity for list screens: onCreate reads shared intent extras, ticks the items that match
 * "Checked", sets up the nav bar buttons, and then asks the subclass for a header view and
 * adapter. Subclasses must fill items before calling this onCreate, because items is only created
 * here when still null and preCheck needs it. Confirming sends the ticked values and their indexes
 * both as a local ACTION_PICK broadcast and as the activity result, then finishes.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public abstract class ListViewPanel extends BaseActivity {
	protected ListView listView;
	protected ArrayList<String> items;
	protected ArrayList<String> column2Values;
	/**
	 * Ticked items keyed by their index in items; shared with subclasses and their adapters.
	 */
	protected SparseArray<String> selected;
	protected ListViewAdapter listAdapter;
	/**
	 * Caller-supplied identifier echoed back in results and listener calls; -1 when absent.
	 */
	protected int tag;
	protected int requestCode;
	private boolean setupNavBar;
	private boolean hideNextButton;
	private boolean hideBackButton;
	private String backButtonText;
	private String nextButtonText;

	public ListViewPanel() {
	}
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.listviewpanel);
		Intent intent = getIntent();
		tag = intent.getIntExtra("Tag", -1);
		requestCode = intent.getIntExtra("RequestCode", 0);
		setupNavBar = intent.getBooleanExtra("SetupNavBar", true);
		hideBackButton = intent.getBooleanExtra("HideBackButton", false);
		hideNextButton = intent.getBooleanExtra("HideNextButton", false);
		backButtonText = intent.getStringExtra("BackButtonText");
		nextButtonText = intent.getStringExtra("NextButtonText");
		if (items == null) {
			items = new ArrayList<>();
		}
		selected = new SparseArray<>();
        ArrayList<CharSequence> checked = intent.getCharSequenceArrayListExtra("Checked");
		if (checked != null && checked.size() > 0) {
			preCheck(checked);
		}
		String title = intent.getStringExtra("Title");
		if (title != null) {
			navBar.setTitle(title);
		}
		String help = intent.getStringExtra("Help");
		if (help != null) {
			setStatusText(help);
		}
		// The right button confirms. The left button cancels when the right button is shown, but
		// confirms when it is hidden, so the selection can still be returned.
		if (setupNavBar) {
			if (!hideNextButton) {
                if (!TextUtils.isEmpty(nextButtonText)) {
                    navBar.setRightButtonText(nextButtonText);
                }
                else {
                    navBar.createRightDoneButton();
                }
				setRightButtonOnClickListener(view -> {
                    onOKClicked();
                    return true;
                });
			}
			else {
                navBar.hideRightButton(true);
			}
            if (!hideBackButton) {
                if (!TextUtils.isEmpty(backButtonText)) {
                    navBar.setLeftButtonText(backButtonText);
                }
                else {
                    navBar.createLeftCancelButton();
                }
                if (!hideNextButton) {
                    setLeftButtonOnClickListener(view -> {
                        setResult(RESULT_CANCELED);
                        finish();
                        return false;
                    });
                }
                else {
                    setLeftButtonOnClickListener(view -> {
                        onOKClicked();
                        return false;
                    });
                }
			}
			else {
                navBar.hideLeftButton(true);
			}
		}
		addToolbarHelp();
		listView = findViewById(R.id.list);
		View headerView = getHeaderView(listView);
		listAdapter = getListAdapter();
		// The header is added as not selectable, so taps and selection skip it.
		if (headerView != null) {
			listView.addHeaderView(headerView, null, false);
			HeaderViewListAdapter headerViewAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
			listView.setAdapter(headerViewAdapter);
		}
		else {
			listView.setAdapter(listAdapter);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	public abstract View getHeaderView(ViewGroup parent);

	public abstract ListViewAdapter getListAdapter();

	/**
	 * Sends the same intent as a broadcast and as the activity result, carrying Tag, RequestCode,
	 * Selected and Indexes.
	 */
	protected void onOKClicked() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.putExtra("Tag", tag);
		putSelected(intent);
		intent.putExtra("RequestCode", requestCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Each checked string ticks the first item equal to it ignoring case; strings matching no item
	 * are ignored. With items ["A", "b"] and Checked ["B", "c"], selected becomes {1: "b"}.
	 */
	private void preCheck(ArrayList<CharSequence> checked) {
		for (CharSequence check : checked)  {
			String checkStr = check.toString();
			for (int i = 0; i < items.size(); i++) {
				String item = items.get(i);
				if (item.equalsIgnoreCase(checkStr)) {
					selected.put(i, item);
					break;
				}
			}
		}
	}

	private void putSelected(Intent intent) {
		intent.putExtra("Selected", getSelectedValues());
		intent.putExtra("Indexes", getSelectedIndexes());
	}

	/**
	 * Both arrays follow ascending index order, so they line up: selected {5: "E", 2: "B"} gives
	 * Indexes [2, 5] and Selected ["B", "E"].
	 */
	protected String[] getSelectedValues() {
		String[] strings = new String[selected.size()];
		for (int i = 0; i < selected.size(); i++) {
			strings[i] = selected.valueAt(i);
		}
		return strings;
	}

	protected int[] getSelectedIndexes() {
		int[] indexes = new int[selected.size()];
		for (int i = 0; i < selected.size(); i++) {
			indexes[i] = selected.keyAt(i);
		}
		return indexes;
	}
}
