/*
 * Describes one entry of a result-selection list (a header, or a filter over all racers, a gender,
 * a category or a wave) and adapts a list of such entries to a list view. Each entry's name and
 * type are fixed when it is built; the gender, category, wave and distance it stands for are set
 * afterwards by whoever builds the list. The adapter picks a header layout or a row layout from
 * the type and writes the name into the row's text view, indenting Category entries.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultSet {
    public Racer.Gender gender;
    public Category category;
    public Wave wave;
    public Distance distance;
    public final String name;
    public final ResultSetType type;

    public enum ResultSetType {
        Header,
        All,
        Gender,
        Category,
        Wave,
    };

    public ResultSet(String n, ResultSetType t)
    {
        name = n;
        type = t;
        // Gender starts as None, so an entry that is not a gender filter carries no gender;
        // category, wave and distance stay null until assigned.
        gender = Racer.Gender.None;
    }

    public static class ResultSetAdapter extends ListViewAdapter
    {
        private ArrayList<ResultSet> resultSet;
        private final Activity activity;

        public ArrayList<ResultSet> getResultSet() {
            return resultSet;
        }

        public void setResultSet(ArrayList<ResultSet> resultSet) {
            this.resultSet = resultSet;
        }

        public ResultSetAdapter(ArrayList<ResultSet> aSet, Activity context)
        {
            resultSet = aSet;
            activity = context;
        }

        @Override
        public int getCount() {
            // The list given to the constructor or setter must be non-null, because its size is
            // read directly.
            return resultSet.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return resultSet.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultSet itemResultSet = (ResultSet)getItem(position);
            View rowView;

            LayoutInflater inflater = activity.getLayoutInflater();
            if (itemResultSet.type == ResultSetType.Header){
                rowView = inflater.inflate(R.layout.resultselectionheader, parent, false);
            }else {
                rowView = inflater.inflate(R.layout.resultselectionrow, parent, false);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.rowview);
            if (itemResultSet.type != ResultSetType.Category)
            {
                textView.setText(itemResultSet.name);
            }else{
                // Category names get a leading tab, which shows them indented below the entries
                // around them.
                textView.setText(String.format("\t%s", itemResultSet.name));
            }

            return rowView;
        }
    }



}
