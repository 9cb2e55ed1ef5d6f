/*
 * Compound view that picks a day, month and year with three spinners inflated from a layout, each
 * beside its label. init fills the year list from 1980 up, the twelve months and the day list for
 * the selected month, starting on today's date unless a year is already set. Spinner listeners
 * copy each choice into the selected fields, and month or year changes rebuild the day list
 * through recalcDays so the day count matches the month. The setters clamp their input and move
 * the spinners; the hide methods hide a label and its spinner together.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePicker extends RelativeLayout {
    private TextView day, month, year;
    private Spinner dspinner, mspinner, yspinner;
    private int selectedDay, selectedMonth, selectedYear;

    /**
     * The month and year arrays are static, so every DatePicker shares them and each init
     * rebuilds them; the day array belongs to each DatePicker. The listeners index into them by
     * spinner position.
     */
    private String[] days;
    private static String[] months;
    private static String[] years;

    public DatePicker(Context context) {
        super(context);
        init(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DatePicker);

        int indexCount = typedArray.getIndexCount();

        for (int i = 0; i < indexCount; ++i) {
            typedArray.getIndex(i);
        }
        typedArray.recycle();

        init(context);
    }

    protected void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.datepicker, this, true);

        GregorianCalendar cal = new GregorianCalendar();
        int maxYear = cal.get(Calendar.YEAR);
        // A selectedYear of zero means no date chosen yet, so today's date becomes the starting
        // selection.
        if (selectedYear == 0) {
            selectedDay = cal.get(Calendar.DAY_OF_MONTH);
            selectedMonth = cal.get(Calendar.MONTH) + 1;
            selectedYear = cal.get(Calendar.YEAR);
        }

        // Entries run from 1980 to one past the current year: with current year Y the array has
        // Y-1978 items, index i holds 1980+i and the last holds Y+1.
        years = new String[maxYear-1978];
        for (int i = 0; i < maxYear-1978; ++i) {
            years[i] = String.format("%d", 1980 + i);
        }
        months = new String[12];
        for (int i = 1; i <= 12; ++i) {
            months[i - 1] = String.format("%d", i);
        }

        day = (TextView) findViewById(R.id.day);
        month = (TextView) findViewById(R.id.month);
        year = (TextView) findViewById(R.id.year);

        yspinner = (Spinner) findViewById(R.id.yearspinner);
        ArrayAdapter<String> yadapter = new ArrayAdapter<String>(context, R.layout.spinner_item, years);
        yadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yspinner.setAdapter(yadapter);
        // The spinner index is the year minus 1980, the inverse of how the array was filled.
        yspinner.setSelection(selectedYear - 1980);

        mspinner = (Spinner) findViewById(R.id.monthspinner);
        ArrayAdapter<String> madapter = new ArrayAdapter<String>(context, R.layout.spinner_item, months);
        madapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspinner.setAdapter(madapter);
        mspinner.setSelection(selectedMonth - 1);

        // Cleared so recalcDays always builds the day adapter on this first pass.
        days = null;
        dspinner = (Spinner) findViewById(R.id.dayspinner);
        recalcDays();

        dspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // recalcDays replaces days when the month length changes, so pos is read against
                // the current month's list.
                selectedDay = Integer.parseInt(days[pos]);
            }

            public void onNothingSelected(AdapterView <?> parent) {
            }
        });
        mspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedMonth = Integer.parseInt(months[pos]);
                recalcDays();
            }

            public void onNothingSelected(AdapterView <?> parent) {
            }
        });
        yspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedYear = Integer.parseInt(years[pos]);
                recalcDays();
            }

            public void onNothingSelected(AdapterView <?> parent) {
            }
        });
    }

    private void recalcDays() {
        // Day one of the selected month gives that month's length, leap-year February included.
        GregorianCalendar temp = new GregorianCalendar(selectedYear, selectedMonth - 1, 1);
        int daysInMonth = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The adapter is rebuilt only when the length changes; moving between two 31-day months
        // keeps the list and the selected day.
        if (days == null || days.length != daysInMonth) {
            days = new String[daysInMonth];
            for (int i = 1; i <= daysInMonth; ++i) {
                days[i - 1] = String.format("%d", i);
            }
            ArrayAdapter<String> dadapter = new ArrayAdapter<String>(this.getContext(), R.layout.spinner_item, days);
            dadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dspinner.setAdapter(dadapter);
            // Clamps the day to the new month: the 31st moved into a 28-day February becomes day
            // 28, spinner index 27.
            if (selectedDay > daysInMonth) {
                selectedDay = daysInMonth;
            }
            dspinner.setSelection(selectedDay - 1);
        }
    }

    public void hideDay(boolean hide) {
        int disposition = hide ? View.GONE : View.VISIBLE;
        day.setVisibility(disposition);
        dspinner.setVisibility(disposition);
    }

    public void hideMonth(boolean hide) {
        int disposition = hide ? View.GONE : View.VISIBLE;
        month.setVisibility(disposition);
        mspinner.setVisibility(disposition);
    }

    public void hideYear(boolean hide) {
        int disposition = hide ? View.GONE : View.VISIBLE;
        year.setVisibility(disposition);
        yspinner.setVisibility(disposition);
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(int selectedDay) {
        // Values below 1 become 1, so the spinner index never goes negative.
        this.selectedDay = Math.max(selectedDay, 1);
        if (dspinner != null) {
            dspinner.setSelection(this.selectedDay - 1);
        }
    }

    public int getSelectedMonth() {
        return selectedMonth;
    }

    public void setSelectedMonth(int selectedMonth) {
        // Months below 1 become 1, keeping the index selectedMonth - 1 at zero or above.
        this.selectedMonth = Math.max(selectedMonth, 1);
        if (mspinner != null) {
            mspinner.setSelection(this.selectedMonth - 1);
        }
    }

    public int getSelectedYear() {
        return selectedYear;
    }

    public void setSelectedYear(int selectedYear) {
        // Years before 1980 have no spinner entry, so they set the no-date value 0 and leave the
        // spinner where it is.
        if (selectedYear >= 1980) {
            this.selectedYear = selectedYear;
            if (yspinner != null) {
                yspinner.setSelection(this.selectedYear - 1980);
            }
        }
        else {
            // Default to no date selected
            this.selectedYear = 0;
        }
    }
}
