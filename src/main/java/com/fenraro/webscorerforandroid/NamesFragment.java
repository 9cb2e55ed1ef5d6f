/*
 * Shows the list of name lists a user can edit and opens a NamePicker dialog for the row tapped.
 * In split-timer mode the list has four rows instead of six, and mapPosition turns each shown row
 * into its full index 0 to 5. Both getView and the click handler use that full index to pick the
 * label, the title, help and object strings from the name_edit arrays, and the ListType. The
 * picker is shown with this fragment as its listener, whose callbacks do nothing.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class NamesFragment extends Fragment implements NamePicker.NamePickerListener {
    private ListView listView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view;
        view = inflater.inflate(R.layout.settings_names, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        // The split-timer list has two fewer rows, so the list view is made shorter by two row
        // heights to match.
        if (FenraroApplication.getInstance().isSplitTimer()) {
            // Need to change list size
            ViewGroup.LayoutParams lp;
            lp = listView.getLayoutParams();
            lp.height -= (2 * getResources().getDimensionPixelSize(R.dimen.list_row_height));
            listView.setLayoutParams(lp);
        }

        listView.setAdapter(new ListViewAdapter() {

            // In split-timer mode only the first four full indexes reached through mapPosition are
            // shown, leaving out team2 and reader addresses.
            @Override
            public int getCount() {
                if (FenraroApplication.getInstance().isSplitTimer()) {
                    return 4;
                } else {
                    return 6;
                }
            }

            // Takes a full index, not a shown row, so callers pass the position through
            // mapPosition first; any index outside 0 to 5 gives null.
            @Override
            public Object getItem(int position) {
                final Resources resources = getResources();
                switch (position) {
                    case 0:
                        return resources.getString(R.string.edit_names);
                    case 1:
                        return resources.getString(R.string.edit_teams);
                    case 2:
                        return resources.getString(R.string.edit_team2);
                    case 3:
                        return resources.getString(R.string.edit_distances);
                    case 4:
                        return resources.getString(R.string.edit_categories);
                    case 5:
                        return resources.getString(R.string.edit_reader_addresses);
                    default:
                        return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a new row view is inflated only when the list has none to
                // reuse.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.listrow_imgright, parent, false);
                }

                final TextView label = (TextView) convertView.findViewById(R.id.rowview);
                final String text = (String) getItem(mapPosition(position));
                label.setText(text);
                return convertView;
            }
        });

        listView.setOnItemClickListener((parent, clickedView, position, id) -> {
            final Intent intent = new Intent(getActivity(), NamePicker.class);
            final HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("ShowHeader", false);
            extras.put("Editable", true);

            final Resources resources = getResources();
            int pos = mapPosition(position);
            // These three arrays are indexed by the full index, so each needs entries 0 to 5 in
            // the same order as getItem.
            final String[] titles = resources.getStringArray(R.array.name_edit_titles);
            final String[] helps = resources.getStringArray(R.array.name_edit_help);
            final String[] objects = resources.getStringArray(R.array.name_edit_objects);
            extras.put("Title", titles[pos]);
            extras.put("Help", helps[pos]);
            extras.put("Object", objects[pos]);

            // The ListType values equal NameObject's NAME_TYPE constants for racer, team, team2,
            // distance, category and IP address; only the first three rows also set an InputType.
            switch (pos) {
                case 0:
                    extras.put("ListType", 0);
                    extras.put("InputType", 8193);
                    break;
                case 1:
                    extras.put("ListType", 1);
                    extras.put("InputType", 8193);
                    break;
                case 2:
                    extras.put("ListType", 2);
                    extras.put("InputType", 8193);
                    break;
                case 3:
                    extras.put("ListType", 3);
                    break;
                case 4:
                    extras.put("ListType", 4);
                    break;
                case 5:
                    extras.put("ListType", 18);
                    break;
                default:
                    break;
            }
            extras.put("ChoiceMode", 0);
            // The extras go onto the intent through BaseActivity.addExtrasFromHash, and the dialog
            // is built from that intent with request code 0.
            BaseActivity.addExtrasFromHash(intent, extras);
            final NamePicker namePicker = NamePicker.newInstance(intent, 0);
            namePicker.setListener(this);
            namePicker.show(getFragmentManager(), "name_picker");
        });

        return view;
    }

    /**
     * Skips full index 2 in split-timer mode: shown rows 0 and 1 stay as they are, while shown row
     * 2 becomes 3 and row 3 becomes 4.
     */
    private int mapPosition(int position) {
        int pos = position;
        if (FenraroApplication.getInstance().isSplitTimer() && position > 1) {
            pos++;
        }
        return pos;
    }

    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onNamePickerNext(NamePicker namePicker, int requestCode, Intent intent) {
    }

    @Override
    public void onNameAdded(NamePicker namePicker, String name, int requestCode) {
    }

    public void refresh() {
        ((ListViewAdapter) listView.getAdapter()).dataSetChanged();
    }

}
