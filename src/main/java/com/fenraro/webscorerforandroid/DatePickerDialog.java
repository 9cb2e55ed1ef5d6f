/*
 * Lets the user pick a date at one of four precisions (any date, year, year and month, or a full
 * day) and returns it through DatePickerListener. onCreateView chooses the starting precision from
 * the intent's Year, Month and Day extras or from restored state, wires Cancel and Done, and gives
 * every range radio button one shared handler. onStart, which runs after it, checks the button
 * matching range and sets the status text. Range changes go through showPicker, which hides the
 * day or month columns or the whole picker, and onSaveInstanceState keeps range and the picker's
 * fields across recreation.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import java.util.Locale;

public class DatePickerDialog extends BaseDialog {
  /**
   * Checked radio button id: one of R.id.radio_anydate, radio_year, radio_month or radio_day. It
   * decides which picker columns show and which extras the result carries.
   */
  private int range;
  private DatePicker datePicker;
  private SegmentedRadioGroup dateRange;


  public interface DatePickerListener
  {
    public void onDatePickerResult(int requestCode, int resultCode, Intent data);
  }

  public DatePickerListener getListener() {
    return listener;
  }

  public void setListener(DatePickerListener listener) {
    this.listener = listener;
  }

  private DatePickerListener listener;

  /**
   * Hands the base dialog the caller's intent, whose optional Year, Month and Day extras preset
   * the picker, and the request code that is echoed back to the listener.
   */
  static DatePickerDialog newInstance(Intent intent, int requestCode)
  {
    DatePickerDialog datePickerDialog = new DatePickerDialog();

    datePickerDialog.setIntent(intent);
    datePickerDialog.setRequestCode(requestCode);

    return datePickerDialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);


    View v = setContentView(inflater, container, R.layout.selectdate);

    int year, month, day;

    // A fresh dialog reads its start values from the intent; a recreated one uses what
    // onSaveInstanceState stored, so the user's picks survive.
    if ( null == savedInstanceState ) {
      range = R.id.radio_anydate;

      year = intent.getIntExtra("Year", 0);
      month = intent.getIntExtra("Month", 0);
      day = intent.getIntExtra("Day", 0);

      // Precision follows the highest run of fields above zero. Year and Month above zero with Day
      // 0 gives radio_month; Year 0 gives any date whatever the other two hold.
      if ( year > 0 ) {
        range = R.id.radio_year;

        if ( month > 0 ) {
          range = R.id.radio_month;
          if ( day > 0 )
            range = R.id.radio_day;
        }
      }

    } else {
      range = savedInstanceState.getInt("Range", R.id.radio_anydate);
      year = savedInstanceState.getInt("Year", 0);
      month = savedInstanceState.getInt("Month", 0);
      day = savedInstanceState.getInt("Day", 0);
    }

    Resources resources = getResources();

    navBar.setTitle(resources.getString(R.string.select_date));

    // Cancel reports RESULT_CANCELED with no data.
    setLeftButtonOnClickListener(buttonView -> {
      if (null != listener) listener.onDatePickerResult(requestCode, Activity.RESULT_CANCELED, null);

      return true;
    });

    setRightButtonOnClickListener(buttonView -> {
      Intent intent = new Intent(Intent.ACTION_PICK);

      // Extras build up by precision: any date sends none, year sends Selection and Year, month
      // adds Month, and day adds Day as well.
      if (range != R.id.radio_anydate) {
        intent.putExtra("Selection", range);
        intent.putExtra("Year", datePicker.getSelectedYear());

        if (range != R.id.radio_year)
          intent.putExtra("Month", datePicker.getSelectedMonth());

        if (range != R.id.radio_year && range != R.id.radio_month)
          intent.putExtra("Day", datePicker.getSelectedDay());
      }

      if (null != listener) listener.onDatePickerResult(requestCode, Activity.RESULT_OK, intent);

      return true;
    });

    dateRange = (SegmentedRadioGroup) v.findViewById(R.id.radiogrp_selectrange);
    // Every child of the group is cast to RadioButton and shares one click handler.
    for (int i = 0; i < dateRange.getChildCount(); ++i) {
      RadioButton radioButton = (RadioButton) dateRange.getChildAt(i);
      radioButton.setOnClickListener(internalSelectDateOption);
    }

    datePicker = (DatePicker) v.findViewById(R.id.datepicker);
    // With any date the picker keeps its own values, since the intent held no year.
    if ( range != R.id.radio_anydate ) {
      datePicker.setSelectedDay(day);
      datePicker.setSelectedMonth(month);
      datePicker.setSelectedYear(year);
    }
    showPicker();

    return v;
  }

  public void onStart()
  {
    super.onStart();

    String dateType;

    RadioButton dateRangeButton;

    Resources resources = getResources();
    dateType = resources.getString(R.string.day);

    // The child index assumes the group's order is any date, day, month, year. Any range not
    // matched above falls through to the last child.
    if ( range == R.id.radio_anydate ) {
      dateRangeButton = (RadioButton)dateRange.getChildAt(0);
    } else if ( range == R.id.radio_day ) {
      dateRangeButton = (RadioButton)dateRange.getChildAt(1);
    } else if ( range == R.id.radio_month ) {
      dateRangeButton = (RadioButton)dateRange.getChildAt(2);
      dateType = resources.getString(R.string.month);
    } else {
      dateRangeButton = (RadioButton)dateRange.getChildAt(3);
      dateType = resources.getString(R.string.year);
    }

    dateRange.check(dateRangeButton.getId());

    setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.select_race_day), dateType));
  }

  public void onResume()
  {
    super.onResume();

    Dialog dialog = getDialog();
    if (null == dialog)
      return;

    // Narrower than 600 dp, the dialog window is stretched to fill the screen.
    if (RaceUtils.getScreenDPWidth() < 600) {
      Window dialogWindow = dialog.getWindow();
      if (null != dialogWindow) {
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(p);
      }
    }
  }

  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Picker values are stored whatever the range; on restore they are applied only when the range
    // isn't any date.
    savedInstanceState.putInt("Range",range);
    savedInstanceState.putInt("Year",datePicker.getSelectedYear());
    savedInstanceState.putInt("Month",datePicker.getSelectedMonth());
    savedInstanceState.putInt("Day",datePicker.getSelectedDay());
  }

  private View.OnClickListener internalSelectDateOption = view -> {
    RadioButton rb = (RadioButton) view;

    // Only a checked button changes the range. The view id becomes range directly, so button ids
    // must be the radio_* ids compared elsewhere.
    if ( rb.isChecked() ) {
      range = view.getId();
      showPicker();
    }
  };

  private void showPicker()
  {
    Resources resources = getResources();
    String dateType = resources.getString(R.string.day);

    if ( range != R.id.radio_anydate ) {
      datePicker.setVisibility(View.VISIBLE);
      // Day shows only for radio_day and month is hidden only for radio_year, so month precision
      // shows the month and year columns.
      datePicker.hideDay(range != R.id.radio_day);
      datePicker.hideMonth(range == R.id.radio_year);
    } else {
      datePicker.setVisibility(View.GONE);
    }

    // The status text names the chosen unit; any date and day both use the day string.
    if (range == R.id.radio_month)
      dateType = resources.getString(R.string.month);
    else if (range == R.id.radio_year)
      dateType = resources.getString(R.string.year);

    setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.select_race_day), dateType));
  }
}
