/*
 * Builds and hosts an alert dialog for choosing a duration or time with hour, minute and second
 * spinners, plus an optional date picker, a two-segment clock-type switch, a time-of-day
 * adjustment switch and a beep toggle. Callers create it through a newInstance overload, which
 * fills the static spinner lists and packs the preset values into the fragment arguments. They
 * then configure it with setters before it is shown. onCreateDialog reads the arguments and the
 * setter-held fields to build the views. When Done is pressed, the spinner positions are copied
 * into selectedHours, selectedMinutes and selectedSeconds, checked against minValue and reported
 * through the listener, which reads them back with the getters.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerDialog extends DialogFragment {

    private Context activity;
    private Spinner hspinner;
    private Spinner mspinner;
    private Spinner sspinner;
    /**
     * Value lists shared by every instance. Each newInstance call rebuilds them, so an instance
     * shows the lists built by the latest newInstance call made before its dialog is created.
     */
    private static String[] hours;
    private static String[] ms;
    private static String[] ss;
    private boolean showHour;
    private boolean showClockType;
    /**
     * -1 means not yet chosen and becomes 1 (start time) in onCreateDialog; 0 is countdown.
     */
    private int selectedType = -1;
    private SegmentedRadioGroup clockType;
    /**
     * With no listener set, Done and Cancel just dismiss the dialog.
     */
    private TimePickerDialogListener mListener;

    public interface TimePickerDialogListener {
        public void onDialogPositiveClick(TimePickerDialog dialog);
        public void onDialogNegativeClick(TimePickerDialog timePickerDialog);
    }

    private String label1 = null;
    private String label2 = null;

    /**
     * Lowest accepted selection in seconds. The default of -1 lets every selection through, since
     * the computed total is never negative.
     */
    private long minValue = -1;
    private int selectedHours;
    private int selectedMinutes;
    private int selectedSeconds;
    /**
     * Caller-supplied values kept and returned unchanged through the picker-context getters;
     * nothing in this class reads them.
     */
    private long context;
    private long context2;

    private boolean showDate;
    private LinearLayout dateLayout;
    private android.widget.DatePicker datePicker;
    /**
     * Milliseconds. A value of 0 or less is treated as not set and is not applied to the date
     * picker.
     */
    private long minDate;
    private long maxDate;
    private long selectedDate;

    private boolean showAdjustmentType = false;
    /**
     * Starts false unless set before showing; clicks on the adjustment segments update it while
     * the dialog is open.
     */
    private boolean timeOfDay;
    private FenraroApplication theApp;
    private WsSwitch beepOnOff;
    private View v;
    private SegmentedRadioGroup adjustmentType;

    /**
     * Defaults to no laps and 100 hour entries (0 to 99).
     */
    static TimePickerDialog newInstance(String title, long totalSecs, boolean showHours, boolean showClockType) {
        return newInstance(title, totalSecs, showHours, showClockType, false, 100);
    }

    static TimePickerDialog newInstance(String title, long totalSecs, boolean showHours, boolean showClockType, int maxHours) {
        return newInstance(title, totalSecs, showHours, showClockType, false, maxHours);
    }

    // totalSecs is the time in seconds to preselect (negative values count as 0).
    // When showLaps is set and showHours is not, the minutes list runs from 0 to 60 instead of 0 to 59
    // and the preselected minutes are the whole of totalSecs / 60.
    static TimePickerDialog newInstance(String title, long totalSecs, boolean showHours, boolean showClockType, boolean showLaps, int maxHours) {
        // Splits the total into parts. For example, 3725 seconds gives 5 seconds, 1 hour and 3725
        // - 3600 = 125 seconds left over, which the next line turns into 2 minutes.
        if(totalSecs<0) totalSecs=0;
        int seconds = (int) (totalSecs % 60);
        int hours = (int) (totalSecs / 3600);
        int minutes = (int) (totalSecs - hours * 3600);
        // With laps and no hour spinner, the minutes are not capped by the hour, so 3605 seconds
        // preselects 60 minutes and 5 seconds. This matches the 61-entry minutes list built when
        // showLaps && !showHours is passed on.
        minutes = showHours || !showLaps ? (minutes/60) : (int)(totalSecs/60);

        return newInstance( title, hours, minutes, seconds, showHours, showClockType,
                            null, null, showLaps && !showHours, maxHours);
    }


    /**
     * Same split as the lap-less overload, but with custom labels for the two clock-type segments
     * and 100 hour entries.
     */
    static TimePickerDialog newInstance(String title, long totalSecs, boolean showHours, boolean showClockType, String label1, String label2) {
        if(totalSecs<0) totalSecs=0;
        int seconds = (int) (totalSecs % 60);
        int hours = (int) (totalSecs / 3600);
        int minutes = (int) (totalSecs - hours * 3600);
        minutes = minutes/60;

        return newInstance( title, hours, minutes, seconds, showHours, showClockType, label1, label2, false, 100);
    }
    
    
    /**
     * showLaps and maxHours only shape the static lists and are not put in the arguments. The
     * remaining values go into the Bundle so they reach onCreateDialog, including after the
     * fragment is re-created.
     */
    static TimePickerDialog newInstance(String title, int hours, int minutes, int seconds, boolean showHours, boolean showClockType, String label1, String label2, boolean showLaps, int maxHours) {
        int mLen = showLaps ? 61 : 60;
        ss = new String[60];
        for(int i=0; i<ss.length; i++) ss[i] = String.format("%d",i);
        ms = new String[mLen];
        for(int i=0; i<ms.length; i++) ms[i] = String.format("%d",i);
        TimePickerDialog.hours = new String[maxHours];
        for(int i=0; i<maxHours; i++) TimePickerDialog.hours[i] = String.format("%d",i);
        
        TimePickerDialog f = new TimePickerDialog();
        
        Bundle args = new Bundle();
        args.putString("Title",title);
        args.putInt("Hours",hours);
        args.putInt("Minutes",minutes);
        args.putInt("Seconds",seconds);
        args.putBoolean("ShowHour", showHours);
        args.putBoolean("ShowClockType", showClockType);
        args.putString("Label1", label1);
        args.putString("Label2", label2);
        f.setArguments(args);
        
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept as the context for the spinner adapters; onCreateDialog falls back to other sources
        // when this is still null.
        this.activity = activity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int h = args.getInt("Hours",0);
        int m = args.getInt("Minutes",0);
        int s = args.getInt("Seconds",0);
        showHour = args.getBoolean("ShowHour",true);
        showClockType = args.getBoolean("ShowClockType", false);
        // A type set through setSelectedType before showing is kept; otherwise start time is the
        // initial segment.
        if(selectedType==-1) selectedType = 1; // start time

        label1 = args.getString("Label1");
        label2 = args.getString("Label2");

        this.theApp = (FenraroApplication)FenraroApplication.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(args.getCharSequence("Title"));

        v = getActivity().getLayoutInflater().inflate(R.layout.timepicker_dialog, null);
        builder.setView(v);

        // date layout
        dateLayout = (LinearLayout) v.findViewById(R.id.datepicker_layout);
        datePicker = (android.widget.DatePicker) v.findViewById(R.id.datepicker);
        datePicker.setDescendantFocusability(android.widget.DatePicker.FOCUS_BLOCK_DESCENDANTS);

        // Values given through setMinDate, setMaxDate and setDate before the picker existed are
        // applied here. Afterwards, those setters act on the picker directly.
        if(showDate) {
            dateLayout.setVisibility(View.VISIBLE);
            if(minDate>0) datePicker.setMinDate(minDate);
            if(maxDate>0) datePicker.setMaxDate(maxDate);
            if(selectedDate>0) setDate(selectedDate);
        }


        // Prefers the attached context, then the application's current activity, then the hosting
        // activity.
        if (activity == null) {
            activity = theApp.getCurrentActivity();
            if (activity == null) activity = getActivity();
        }

        // Devices whose manufacturer name starts with "amazon", and those RaceUtils.isChromeBook
        // reports, get a different spinner row layout.
        int spinnerItemLayout = Build.MANUFACTURER.toLowerCase().startsWith("amazon") || RaceUtils.isChromeBook() ? R.layout.amzspinner_item : R.layout.spinner_item;
        hspinner = (Spinner) v.findViewById(R.id.hspinner);
        // hours stays null until a newInstance call has run. In that case the hour spinner and its
        // label are hidden, as when showHour is off.
        if(showHour && hours != null) {
            ArrayAdapter hadapter = new ArrayAdapter(activity, spinnerItemLayout, hours);
            hadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hspinner.setAdapter(hadapter);
            hspinner.setSelection(h);
        } else {
            hspinner.setVisibility(View.GONE);
            TextView hm = (TextView) v.findViewById(R.id.hours);
            hm.setVisibility(View.GONE);
        }

        // ms and ss are null until some newInstance call has run in this process, so default
        // lists are built then.
        if(ms == null) {
            // A preset of 60 minutes needs the 61-entry list so that setSelection(60) has a row to
            // select.
            ms = new String[m > 59 ? 61 : 60];
            for(int i=0; i<ms.length; i++) ms[i] = String.format("%d",i);
        }
        if(ss == null) {
            ss = new String[60];
            for(int i=0; i<ss.length; i++) ss[i] = String.format("%d",i);
        }

        mspinner = (Spinner) v.findViewById(R.id.mspinner);
        ArrayAdapter madapter = new ArrayAdapter(activity, spinnerItemLayout, ms);
        madapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspinner.setAdapter(madapter);
        mspinner.setSelection(m);

        sspinner = (Spinner) v.findViewById(R.id.sspinner);
        ArrayAdapter sadapter = new ArrayAdapter(activity, spinnerItemLayout, ss);
        sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sspinner.setAdapter(sadapter);
        sspinner.setSelection(s);

        clockType = (SegmentedRadioGroup) v.findViewById(R.id.radiogrp_type);
        if(showClockType) {
            clockType.setVisibility(View.VISIBLE);
            // replace the segment labels with the given ones
            if(label1 != null) {
                RadioButton b = (RadioButton) clockType.getChildAt(0);
                b.setText(label1);
            }
            if(label2 != null) {
                RadioButton b = (RadioButton) clockType.getChildAt(1);
                b.setText(label2);
            }
        } else {
            clockType.setVisibility(View.GONE);
        }

        // Any type other than 0 selects the second segment.
        clockType.setSelectedSegment(selectedType==0?0:1);
        for(int i=0; i<clockType.getChildCount(); i++) {
            RadioButton r = (RadioButton) clockType.getChildAt(i);
            // These listeners use beepOnOff and adjustmentType, which are assigned further down.
            // That works because the listeners only run on a user click, after onCreateDialog has
            // finished.
            r.setOnClickListener(view -> {
                boolean checked = ((RadioButton) view).isChecked();

                // Check which radio button was clicked
                switch(view.getId()) {
                    case R.id.radio_countdown:
                        if (checked) {
                            selectedType = 0; // countdown
                            // Pro users never see the beep switch, so its visibility is only
                            // toggled for other users.
                            if(!theApp.isPro()) beepOnOff.setVisibility(View.VISIBLE);
                            adjustmentType.setVisibility(View.GONE);
                            hideTimePicker(false);
                        }
                        break;

                    case R.id.radio_starttime:
                        if (checked) {
                            selectedType = 1; // start time
                            if(!theApp.isPro()) beepOnOff.setVisibility(View.GONE);
                            if (showAdjustmentType) {
                                adjustmentType.setVisibility(View.VISIBLE);
                                // Segment 0 of the adjustment group is time of day, which needs no
                                // spinners.
                                if (adjustmentType.getSelectedSegment()==0) hideTimePicker(true);
                            }
                        }
                        break;
                }
            });
        }

        this.adjustmentType = (SegmentedRadioGroup) v.findViewById(R.id.radiogrp_tod);
        // timeOfDay picks segment 0, otherwise segment 1.
        this.adjustmentType.setSelectedSegment(this.timeOfDay?0:1);
        this.adjustmentType.setVisibility(showAdjustmentType ? View.VISIBLE : View.GONE);
        // Runs after the spinners are found because hideTimePicker touches them. Even when the
        // adjustment group is hidden, a preset timeOfDay still hides the spinners.
        hideTimePicker(this.timeOfDay);
        for(int i=0; i<this.adjustmentType.getChildCount(); i++) {
            RadioButton r = (RadioButton) this.adjustmentType.getChildAt(i);
            r.setOnClickListener(view -> {
                boolean checked = ((RadioButton) view).isChecked();
                // Check which radio button was clicked
                if (view.getId() == R.id.radio_tod) {
                    if (checked) timeOfDay = true;
                } else if (checked) {
                    timeOfDay = false;
                }
                hideTimePicker(timeOfDay);
            });
        }

        // setup beep on off switch
        this.beepOnOff = (WsSwitch) v.findViewById(R.id.beepswitch);
        // The beep switch shows only for non-pro users, when the clock-type switch is visible and
        // countdown is selected.
        if(theApp.isPro() || !showClockType || selectedType == 1) this.beepOnOff.setVisibility(View.GONE);
        else this.beepOnOff.setVisibility(View.VISIBLE);
        // The switch writes straight to the shared preferences, so the choice lasts beyond this
        // dialog; its default is on.
        this.beepOnOff.set(theApp.getPreferences().getBoolean("AudibleBeep",true));
        this.beepOnOff.setOnCheckedChangeListener((compoundButton, checked) -> {
                SharedPreferences.Editor e = theApp.getPreferences().edit();
                e.putBoolean("AudibleBeep",checked);
                e.apply();
        });



        // A listener passed here would always close the dialog after the click. The real handler
        // replaces the button's click listener in the show listener, so a too-small selection can
        // keep the dialog open.
        builder.setPositiveButton(R.string.done, (dialog, id) -> {
            // The click listener will be set once the dialog is shown, in onShowListener
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if(mListener!=null) mListener.onDialogNegativeClick(TimePickerDialog.this);
            dismiss();
        });

        final AlertDialog d = builder.create();

        d.setOnShowListener(dialogInterface ->  {
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    // With the hour spinner hidden, selectedHours keeps its previous value, but
                    // the total below counts zero hours.
                    if(showHour) selectedHours = hspinner.getSelectedItemPosition();
                    selectedMinutes = mspinner.getSelectedItemPosition();
                    selectedSeconds = sspinner.getSelectedItemPosition();
                    // For example, 1 hour, 2 minutes and 5 seconds give 3600 + 120 + 5 = 3725
                    // seconds.
                    long sel = (showHour ? selectedHours : 0)*3600L + selectedMinutes*60L + selectedSeconds;
                    if(sel<minValue) { // selected value must not be below minValue
                        showAlert(String.format(getString(R.string.selected_time_too_small),minValue),true);
                        return;
                    }
                    if(mListener!=null) {
                        mListener.onDialogPositiveClick(this);
                    }
                    dismiss();
                });
        });

        return d;
    }

    /**
     * Shows a one-button message over the picker; the button only closes the message and leaves
     * the picker open. positive picks an OK button, otherwise a Cancel button.
     */
    public void showAlert(String message, boolean positive) {
        Resources r = getResources();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(message);
        DialogInterface.OnClickListener onOK = (dialog,i) -> {
            dialog.dismiss();
        };
        if(positive) b.setPositiveButton(r.getString(R.string.OK), onOK);
        else b.setNegativeButton(r.getString(R.string.Cancel), onOK);
        b.create().show();
    }

    /**
     * Formats the last accepted values, so 1, 2 and 5 become "1:02:05". Hours are not padded and
     * may exceed 23.
     */
    public String getSelectedTime() {
        return String.format("%d:%02d:%02d",selectedHours,selectedMinutes, selectedSeconds);
    }

    public TimePickerDialogListener getListener() {
        return mListener;
    }

    public void setListener(TimePickerDialogListener mListener) {
        this.mListener = mListener;
    }

    public long getMinValue() {
        return minValue;
    }

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public int getSelectedHours() {
        return selectedHours;
    }

    public void setSelectedHours(int selectedHours) {
        this.selectedHours = selectedHours;
    }

    public int getSelectedMinutes() {
        return selectedMinutes;
    }

    public void setSelectedMinutes(int selectedMinutes) {
        this.selectedMinutes = selectedMinutes;
    }

    public int getSelectedSeconds() {
        return selectedSeconds;
    }

    public void setSelectedSeconds(int selectedSeconds) {
        this.selectedSeconds = selectedSeconds;
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    public long getPickerContext()  {
        return context;
    }

    public void setPickerContext(long context) {
        this.context = context;
    }

    public long getPickerContext2() {
        return context2;
    }

    public void setPickerContext2(long context2) {
        this.context2 = context2;
    }

    public boolean isShowDate() {
        return showDate;
    }

    /**
     * Works both before and after the dialog is built: the field is read in onCreateDialog, and an
     * existing layout is updated at once.
     */
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
        if(dateLayout!=null) dateLayout.setVisibility(showDate ? View.VISIBLE : View.GONE);
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
        if(datePicker!=null) datePicker.setMinDate(minDate);
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
        if(datePicker!=null) datePicker.setMaxDate(maxDate);
    }

    /**
     * Returns midnight local time of the picked day in milliseconds, or 0 when the dialog has not
     * been built yet. It reads the picker, not selectedDate.
     */
    public long getDate() {
        if(datePicker == null) return 0;
        int y = datePicker.getYear();
        int m = datePicker.getMonth();
        int d = datePicker.getDayOfMonth();
        GregorianCalendar cal = new GregorianCalendar(y, m, d, 0, 0, 0);
        cal.set(Calendar.MILLISECOND,0);
        return cal.getTimeInMillis();
    }

    /**
     * The value is stored even without a picker so onCreateDialog can apply it later, but only if
     * it is greater than 0.
     */
    public void setDate(long millis) {
        selectedDate = millis;
        if(datePicker == null) return;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selectedDate);
        // Calendar.DATE is the day of the month, matching the day argument of updateDate.
        datePicker.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
    }


    /**
     * Only usable once onCreateDialog has inflated v and found the spinners. The hour label and
     * spinner stay hidden whenever showHour is off, whatever hide says.
     */
    public void hideTimePicker(boolean hide) {
        TextView hm = (TextView) v.findViewById(R.id.hours);
        hm.setVisibility((hide || !showHour) ? View.GONE : View.VISIBLE);
        hm = (TextView) v.findViewById(R.id.mins);
        hm.setVisibility(hide ? View.GONE : View.VISIBLE);
        hm = (TextView) v.findViewById(R.id.secs);
        hm.setVisibility(hide ? View.GONE : View.VISIBLE);
        hspinner.setVisibility((hide || !showHour) ? View.GONE : View.VISIBLE);
        mspinner.setVisibility(hide?View.GONE:View.VISIBLE);
        sspinner.setVisibility(hide?View.GONE:View.VISIBLE);
    }

    public boolean isShowAdjustmentType() {
        return showAdjustmentType;
    }

    /**
     * Read only in onCreateDialog and the start-time click handler, so set it before the dialog is
     * shown.
     */
    public void setShowAdjustmentType(boolean showAdjustmentType) {
        this.showAdjustmentType = showAdjustmentType;
    }

    public boolean isTimeOfDay() {
        return timeOfDay;
    }

    /**
     * Sets the initial adjustment segment and whether the spinners start hidden. Later clicks
     * update the field, so isTimeOfDay reports the user's final choice.
     */
    public void setTimeOfDay(boolean timeOfDay) {
        this.timeOfDay = timeOfDay;
    }
}
