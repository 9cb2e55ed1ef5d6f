/*
 * Shows a number inside an AlertDialog as one spinner per decimal digit, from ten-thousands down
 * to thousandths, with the visible columns set by the newInstance flags. onCreateDialog splits the
 * starting value into spinner positions. onStart rewires Done so it sums the positions back into
 * selectedValue and dismisses only when there is no listener or the listener accepts. An optional
 * lap-units switch and move-to-lap row are turned on through setters before creation; the row
 * opens a NumberPickerDialog bounded by the current race's lap count, whose result comes back
 * through the NumberPickerDialogListener methods.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

public class DecimalPicker extends DialogFragment implements NumberPickerDialog.NumberPickerDialogListener, SelectionView.SelectionViewListener{

  /**
   * Column flags read from the arguments in onCreateDialog; show10K forces showThousand on.
   */
  private boolean show10K;
  private boolean showHundred;
  private boolean showThousand;
  private boolean showFraction;
  private boolean showHundredth;
  private boolean showThousandth;

  /**
   * Rebuilt from the spinners on each Done press; the listener reads it through getSelectedValue.
   */
  private double selectedValue;
  /**
   * Index of the lap-units segment, updated by clicks on the switch and re-applied in onStart.
   */
  private int selectedSegment = 0;
  /**
   * Lap chosen through the move-to-lap row; values of 1 or below show the prompt instead of a
   * number.
   */
  private int selectedLap;

  private boolean showLapUnits;
  private boolean showMoveToLap;

  private SelectionView moveToLap;
  private StackedSwitch lapUnits;
  private TextView decimalPoint;

  private Spinner tenk;
  private Spinner thousands;
  private Spinner hundreds;
  private Spinner tens;
  private Spinner ones;
  private Spinner tenths;
  private Spinner hundredths;
  private Spinner thousandths;

  /**
   * Shared by every instance and filled only by newInstance, which must run before any picker
   * builds its spinners.
   */
  private static String[] digits;

  private DecimalPickerListener listener;

  /**
   * Caller-owned tag returned by getPickerContext; the picker itself never reads it.
   */
  private long context;
  private Activity activity;

  public interface DecimalPickerListener {

      public boolean onDialogPositiveClick(DecimalPicker dialog);
      public void onDialogNegativeClick(DecimalPicker dialog);
  }

  private int requestCode;


  /**
   * Same as the full overload with the thousandths column off.
   */
  static DecimalPicker newInstance(String title, double initialValue, boolean showThousandsUnit, boolean showHundredthsUnit, boolean show10KUnit, boolean showFractions)
  {
    return newInstance(title, initialValue, showThousandsUnit, showHundredthsUnit, show10KUnit, showFractions, false);
  }

  /**
   * Settings travel in the arguments bundle, which the fragment keeps across recreation; lap
   * options are set separately through setters.
   */
  static DecimalPicker newInstance(String title, double initialValue, boolean showThousandsUnit, boolean showHundredthsUnit, boolean show10KUnit, boolean showFractions, boolean showThousandthsUnit)
  {
    // Digit labels "0".."9" shared by all spinners.
    digits = new String[10];

    for ( int i = 0; i < 10; ++i ) {
      digits[i] = String.format("%d", i);
    }

    DecimalPicker newDialog = new DecimalPicker();

    Bundle args = new Bundle();
    args.putString("Title", title);
    args.putDouble("Value", initialValue);
    args.putBoolean("Show10K", show10KUnit);
    args.putBoolean("ShowThousand", showThousandsUnit);
    args.putBoolean("ShowHundredth", showHundredthsUnit);
    args.putBoolean("ShowFraction", showFractions);
    args.putBoolean("ShowThousandth", showThousandthsUnit);

    newDialog.setArguments(args);

    return newDialog;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    this.activity = activity;

    // If the host activity implements the interface, it replaces any listener set earlier with
    // setListener, because attach runs after the caller's setup.
    if ( activity instanceof DecimalPickerListener ) {
      listener = (DecimalPickerListener)activity;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    double v;

    Bundle args = getArguments();

    show10K = args.getBoolean("Show10K", false);
    showThousand = args.getBoolean("ShowThousand", true);
    showHundredth = args.getBoolean("ShowHundredth", true);
    showFraction = args.getBoolean("ShowFraction", true);
    showThousandth = args.getBoolean("ShowThousandth", false);

    v = args.getDouble("Value", 0.0);

    // Only the lap options come from saved state; the column flags and starting value always come
    // from the arguments.
    if ( null != savedInstanceState ) {
      showLapUnits = savedInstanceState.getBoolean("ShowLapUnits", false);
      showMoveToLap = savedInstanceState.getBoolean("ShowMoveToLap", false);
      selectedLap = savedInstanceState.getInt("SelectedLap", 1);
    }

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(args.getCharSequence("Title"));

    View contentView = getActivity().getLayoutInflater().inflate(R.layout.decimalpicker, null);
    builder.setView(contentView);

    int spinnerItem;

    // Devices whose Build.MANUFACTURER starts with the string checked here, or for which
    // RaceUtils.isChromeBook() is true, get the alternate spinner item layout.
    if (Build.MANUFACTURER.toLowerCase().startsWith("amazon") || RaceUtils.isChromeBook()) {
      spinnerItem = R.layout.amzspinner_item;
    } else {
      spinnerItem = R.layout.spinner_item;
    }

    tenk = (Spinner)contentView.findViewById(R.id.tenkspinner);
    // Falls back to getActivity when onAttach hasn't stored the activity.
    if ( null == activity )
      activity = getActivity();

    long longValue;
    // Digits are taken from the top. With 12345.25 the ten-thousands spinner gets 1 and v becomes
    // 2345.25, from which thousands gets 2.
    if ( show10K ) {
      showThousand = true;

      ArrayAdapter<String> ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
      ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      tenk.setAdapter(ampm);

      longValue = (long)(v/10000.0);
      tenk.setSelection((int)longValue);

      v -= (longValue*10000.0);
    } else
      tenk.setVisibility(View.GONE);

    thousands = (Spinner)contentView.findViewById(R.id.thousandspinner);
    if ( showThousand ) {
      ArrayAdapter<String> ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
      ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      thousands.setAdapter(ampm);

      // There is no modulo here, so the index is 0..9 only when v is below 10000 at this point.
      longValue = (long)(v/1000.0);
      thousands.setSelection((int)longValue);
    } else
      thousands.setVisibility(View.GONE);

    showHundred = showThousand || RaceUtils.getScreenDPWidth() >= 600 || !showThousandth || !showThousand;

    hundreds = (Spinner)contentView.findViewById(R.id.hundredspinner);
    if ( showHundred ) {
      ArrayAdapter<String> ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
      ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      hundreds.setAdapter(ampm);

      // The cast binds to v before %: 2345.25 becomes 2345, then 345, then 3.
      longValue = (long)v%1000;
      longValue /= 100;
      hundreds.setSelection((int)longValue);
    } else
      hundreds.setVisibility(View.GONE);

    // The integer part drives tens and ones: 2345 gives tens 4 and ones 5.
    long l = (long)v;

    tens = (Spinner)contentView.findViewById(R.id.tenspinner);
    ArrayAdapter<String> ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
    ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    tens.setAdapter(ampm);

    tens.setSelection((int)(l % 100 / 10));

    ones = (Spinner)contentView.findViewById(R.id.onespinner);
    ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
    ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ones.setAdapter(ampm);
    ones.setSelection((int)(l%10));

    decimalPoint = (TextView)contentView.findViewById(R.id.decimalpoint);
    if ( !showFraction ) {
      decimalPoint.setVisibility(View.GONE);
    }

    tenths = (Spinner)contentView.findViewById(R.id.tenthspinner);
    if ( showFraction ) {
      ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
      ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      tenths.setAdapter(ampm);

      // Fraction digits come from scaling and truncating. 2345.25*10 truncates to 23452, so tenths
      // is 2; *100 gives 234525, so hundredths is 5.
      longValue = (long)(v*10.0);
      longValue %= 10;

      tenths.setSelection((int) longValue);
    } else
      tenths.setVisibility(View.GONE);

    hundredths = (Spinner)contentView.findViewById(R.id.hundredthspinner);
    if ( showHundredth && showFraction ) {
      ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
      ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      hundredths.setAdapter(ampm);

      longValue = (long)(v*100.0);
      longValue %= 10;

      hundredths.setSelection((int)longValue);
    } else
      hundredths.setVisibility(View.GONE);

    thousandths = (Spinner)contentView.findViewById(R.id.thousandthspinner);
    // Each finer fraction column also needs every coarser one, matching the conditions used when
    // the value is rebuilt.
    if ( showThousandth && showHundredth && showFraction ) {
      ampm = new ArrayAdapter<String>(activity, spinnerItem, digits);
      ampm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      thousandths.setAdapter(ampm);

      longValue = (long)(v*1000.0);
      longValue %= 10;

      thousandths.setSelection((int)longValue);
    } else
      thousandths.setVisibility(View.GONE);

    lapUnits = (StackedSwitch)contentView.findViewById(R.id.unitswitch);

    // Hidden unless setShowLapUnits(true) ran before creation or saved state restored it.
    if ( showLapUnits ) {
      lapUnits.setVisibility(View.VISIBLE);
    }

    lapUnits.setOnClickListener(buttonView -> {
      RadioButton r = (RadioButton) buttonView;
      // Only a checked segment updates selectedSegment.
      if (r.isChecked()) {
        selectedSegment = lapUnits.selectedSegment();
      }
    });

    moveToLap = (SelectionView)contentView.findViewById(R.id.movetolap);
    // The row and its separator appear together only when showMoveToLap is set.
    if ( showMoveToLap ) {
      moveToLap.setVisibility(View.VISIBLE);
      if ( selectedLap > 1 )
        moveToLap.setSelection(String.format("%d", selectedLap));
      else
        moveToLap.setSelection(getString(R.string.select_move_to_lap));

      contentView.findViewById(R.id.lap_separator).setVisibility(View.VISIBLE);
    }

    // The listener is set even when the row is hidden; a click on the row opens the lap picker
    // through svOnSelectionClicked.
    moveToLap.setListener(this);

    // Add action buttons
    builder.setPositiveButton(R.string.done, (dialog, whichButton) -> {
    });

    // Cancel notifies the listener before dismissing, and selectedValue is left as it was.
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
      if ( null != listener ) {
        listener.onDialogNegativeClick(DecimalPicker.this);
      }

      DecimalPicker.this.dismiss();
    });

    // Create the AlertDialog object and return it
    return builder.create();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    AlertDialog dialog = (AlertDialog)getDialog();
    // super.onStart has shown the dialog, so its buttons exist and can be fetched here.
    if ( null != dialog ) {
      // Replace the positive button's handler so the dialog closes only when the listener accepts the value.
      Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

      save.setOnClickListener(view -> {
        // The value is reset, then summed over the visible columns. Positions 1, 2, 3, 4, 5, 2, 5
        // from ten-thousands to hundredths give 12345.25, within double rounding.
        selectedValue = 0.0;

        if ( show10K )
          selectedValue += tenk.getSelectedItemPosition() * 10000;

        if ( showThousand )
          selectedValue += thousands.getSelectedItemPosition() * 1000;

        if (showHundred)
          selectedValue += hundreds.getSelectedItemPosition() * 100;

        selectedValue += tens.getSelectedItemPosition() * 10;
        selectedValue += ones.getSelectedItemPosition();

        if (showFraction)
          selectedValue += tenths.getSelectedItemPosition() * 0.1D;

        if ( showHundredth && showFraction )
          selectedValue += hundredths.getSelectedItemPosition() * 0.01D;

        if ( showThousandth && showHundredth && showFraction )
          selectedValue += thousandths.getSelectedItemPosition() * 0.001D;

        // With no listener the dialog closes at once; otherwise a false return keeps it open.
        if ( null == listener || listener.onDialogPositiveClick(DecimalPicker.this) ) {
          DecimalPicker.this.dismiss();
        }
      });

      // Restores the segment chosen earlier or set through setSelectedSegment.
      lapUnits.selectSegment(selectedSegment);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState)
  {
    super.onSaveInstanceState(instanceState);

    // Only lap options are saved; selectedSegment and the spinner positions are not written here.
    instanceState.putBoolean("ShowLapUnits", showLapUnits);
    instanceState.putBoolean("ShowMoveToLap", showMoveToLap);

    instanceState.putInt("SelectedLap", selectedLap);
  }

  @Override
  public void svOnSelectionClicked(SelectionView selectionView, TextView destination)
  {
    FenraroApplication application = FenraroApplication.getInstance();

    Race currentRace = application.getCurrentRace();

    // An out-of-range lap, including the initial 0, is reset to 1 so the number picker opens
    // within 1..lapCount.
    int lapCount = currentRace.getLapCount();
    if ( selectedLap <= 0 || selectedLap > lapCount )
      selectedLap = 1;

    NumberPickerDialog npd = NumberPickerDialog.newInstance(getString(R.string.select_lap), selectedLap, 1, currentRace.getLapCount());

    npd.setRequestCode(R.id.movetolap);
    npd.setListener(this);

    // The host must be a BaseActivity for this cast to hold.
    BaseActivity baseActivity = (BaseActivity)getActivity();
    baseActivity.showDialog(npd, "numberpicker");
  }

  @Override
  public void onDialogPositiveClick(NumberPickerDialog dialog)
  {
    // The request code set in svOnSelectionClicked marks the lap result; other codes are ignored.
    if ( dialog.getRequestCode() == R.id.movetolap ) {
      selectedLap = dialog.getSelectedValue();

      if ( selectedLap > 1 )
        moveToLap.setSelection(String.format("%d", selectedLap));
      else
        moveToLap.setSelection(getString(R.string.select_move_to_lap));
    }
  }

  /**
   * Cancelling the lap picker keeps the previous lap.
   */
  @Override
  public void onDialogNegativeClick(NumberPickerDialog dialog)
  {
  }

  public DecimalPickerListener getListener() {
    return listener;
  }

  public void setListener(DecimalPickerListener listener) {
    this.listener = listener;
  }

  public double getSelectedValue() {
    return selectedValue;
  }

  /**
   * This doesn't move the spinners: Done overwrites it, and the starting digits come only from the
   * arguments.
   */
  public void setSelectedValue(double selectedValue) {
    this.selectedValue = selectedValue;
  }

  public long getPickerContext() {
    return context;
  }

  public void setPickerContext(long context) {
    this.context = context;
  }

  public int getRequestCode() {
    return requestCode;
  }

  public void setRequestCode(int requestCode) {
    this.requestCode = requestCode;
  }

  /**
   * Read in onCreateDialog, so it must be set before the dialog is created.
   */
  public void setShowLapUnits(boolean showLapUnits) {
    this.showLapUnits = showLapUnits;
  }

  public boolean isShowMoveToLap() {
    return showMoveToLap;
  }

  public void setShowMoveToLap(boolean showMoveToLap) {
    this.showMoveToLap = showMoveToLap;
  }

  public int getSelectedSegment() {
    return selectedSegment;
  }

  public void setSelectedSegment(int selectedSegment) {
    this.selectedSegment = selectedSegment;
  }

  public int getSelectedLap() {
    return selectedLap;
  }

  /**
   * Read when the row is built and when the lap picker opens; values of 1 or less show the prompt.
   */
  public void setSelectedLap(int selectedLap) {
    this.selectedLap = selectedLap;
  }
}
