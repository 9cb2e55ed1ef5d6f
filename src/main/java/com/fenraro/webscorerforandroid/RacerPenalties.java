/*
 * Dialog for viewing and editing one racer's penalties and for stepping through the racer list.
 * The race's penalty setting picks the mode. A numeric penalty whose value0to5 is true gets a
 * column of BiathlonControl rows. Any other penalty gets PenaltyControl rows, edited with the
 * numpad when numeric or with the time editor otherwise. onCreateView wires the inputs and builds
 * the first rows, updateView loads the current racer's values and rebuilds rows when the count
 * changes, and the focus index links the tapped row to the input callbacks. Values leave only as a
 * double array in an Intent passed to the listener.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

public class RacerPenalties extends BaseDialog
                            implements InputMethod.InputListener, TimeEditor.TimeEditorListener
{
    /**
     * Receives the cancel, OK and next results; while null, those results are not delivered
     * anywhere.
     */
    private RacerPenaltiesListener  listener;
    private Race                    race;
    private String                  format;
    private String                  penalty;
    private String                  bonus;
    private RelativeLayout          penalties;
    private NumPad                  numpad;
    private TimeEditor              timeEditor;
    private View.OnClickListener    onPenaltyClick;
    /**
     * Index into genericControls of the row being edited, or -1 for none; it is reset to -1
     * whenever rows are rebuilt, so every use checks the range first.
     */
    private int                     focus;
    /**
     * Only the list for the current mode is filled, because resetPenaltyControls clears both
     * before one is rebuilt.
     */
    private ArrayList<BiathlonControl>
                                    biathlonControls;
    private ArrayList<PenaltyControl>
                                    genericControls;
    
    static RacerPenalties newInstance(Intent intent, int requestCode)
    {
        RacerPenalties frag = new RacerPenalties();
        frag.setIntent(intent);
        frag.setRequestCode(requestCode);
        return frag;
    }
    
    public RacerPenaltiesListener getListener()
    {
        return listener;
    }

    public void setListener(RacerPenaltiesListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = setContentView(inflater, container, R.layout.racerpenalties);
        Resources res = getResources();

        race = theApp.getCurrentRace();
        
        biathlonControls = new ArrayList<BiathlonControl>();
        genericControls = new ArrayList<PenaltyControl>();
        // No row has focus until one is tapped.
        focus = -1;

        navBar.setTitle(res.getString(R.string.set_penalties));
        // Cancel reports only the racer id, while the right button below also sends the current
        // values; both handlers return true.
        setLeftButtonOnClickListener(((button) -> {
            if (listener != null)
            {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.putExtra("RID", racerId);
                listener.onRacerPenaltiesResult(requestCode,
                                                Activity.RESULT_CANCELED,
                                                intent);
            }

            return(true);
        }));
        setRightButtonOnClickListener(((button) -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("RID", racerId);
            intent.putExtra("Penalties", penaltyArray());

            if (listener != null)
                listener.onRacerPenaltiesResult(requestCode, Activity.RESULT_OK, intent);
            return(true);
        }));
        
        penalty = res.getString(R.string.penalty);
        bonus = res.getString(R.string.bonus);
        penalties = (RelativeLayout) v.findViewById(R.id.penalties);
        numpad = (NumPad) v.findViewById(R.id.numpad);
        timeEditor = (TimeEditor) v.findViewById(R.id.timeeditor);
        // Only the input matching the mode gets this dialog as listener; in time mode the status
        // button starts with the bonus label.
        if (race.getPenalty().isNumeric())
            numpad.setListener(this);
        else
        {
            timeEditor.setListener(this);
            timeEditor.setStatusButtonText(bonus);
            timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX,
                                               res.getDimensionPixelSize(R.dimen.te_control_text_size));
        }

        // The tag set in initGenericControls leads from the tapped value view back to its row.
        onPenaltyClick =
            (view) ->
                {
                    if (focus >= 0 && focus < genericControls.size())
                        genericControls.get(focus).setFocus(false);
                    PenaltyControl control = (PenaltyControl) view.getTag();
                    focus = genericControls.indexOf(control);
                    control.setFocus(true);

                    if (race.getPenalty().isNumeric())
                    {
                        // Numeric mode preloads the numpad with the row's shown text when the
                        // value is nonzero, so editing continues from it; otherwise it starts
                        // empty.
                        numpad.configureCustomButton(".", ".");
                        numpad.configureCustom2Button("+/-", "");
                        if (control.getPenalty() != 0.0)
                            numpad.setBuffer(control.getPenaltyValue().getText().toString());
                        else
                            numpad.clearBuffer();
                        numpad.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        updateStatusButton(control.getPenalty());
                        timeEditor.setAccuracy(10);
                        // The editor works in thousandths and gets the magnitude only, e.g. -2.5
                        // becomes 2500, with the sign shown by the status button.
                        timeEditor.setTime(Math.abs((long)(control.getPenalty() * 1000)));
                        timeEditor.setVisibility(View.VISIBLE);
                    }
                };
                
        // Format with one placeholder, filled with the racer's name in updateView.
        format = res.getString(R.string.specify_racer_penalties);
        
        initPenaltyControls();
        
        return(v);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        updateView();
    }

    /**
     * moveToNext
     *
     * @param increment: -1 for previous racer, 1 for next racer
     * @return the new racer index, or -1 if no other racer to move to
     */
    @Override
    protected int moveToNext(int increment)
    {
        // At either end of the list nothing is reported or changed and -1 is returned.
        if ((increment > 0 && position >= racerList.size() - 1) ||
            (increment < 0 && position <= 0))
            return(-1);

        // The current racer's edits go to the listener before the move, since updateView then
        // overwrites the rows with the next racer's values.
        if (listener != null)
        {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("RID", racerId);
            intent.putExtra("Penalties", penaltyArray());
            listener.onRacerPenaltiesNext(this, requestCode, intent);
        }
        position += increment;
        racer = racerList.get(position);
        racerId = racer.getId();
        // Arrows are hidden at the list ends.
        pageHeader.hideRightArrow(position >= racerList.size() - 1);
        pageHeader.hideLeftArrow(position <= 0);
        updateView();
        
        // If focus survived (no rebuild), the same row stays focused and the open editor loads the
        // new racer's value; here the time is passed with its sign.
        if (focus >= 0 && focus < genericControls.size())
        {
            PenaltyControl control = genericControls.get(focus);
            control.setFocus(true);
            
            if (timeEditor.getVisibility() == View.VISIBLE)
            {
                double penalty = control.getPenalty();
                
                timeEditor.setAccuracy(10);
                timeEditor.setTime((long)(penalty * 1000));
                updateStatusButton(penalty);
            }
            else if (numpad.getVisibility() == View.VISIBLE)
            {
                if (control.getPenalty() != 0.0)
                    numpad.setBuffer(control.getPenaltyValue().getText().toString());
                else
                    numpad.clearBuffer();
            }
        }
        else
        {
            // With no focused row, both inputs are cleared so they don't show the previous racer's
            // entry.
            numpad.clearBuffer();
            timeEditor.setTime(0);
        }
        return(position);
    }

    private void updateView()
    {
        if (showHeader)
        {
            // The subtitle is cleared first so an earlier racer's category line doesn't remain in
            // a race that is neither multi-category nor multi-distance.
            pageHeader.setSubTitle("");
            pageHeader.setTitle(racer.getDisplayName());
            
            if (race.multiCategory() || race.multiDistance())
                pageHeader.setSubTitle(racer.formatDistanceCategory());
        }
        
        setRacerPenalties();
        setStatusText(String.format(format, racer.getName()));
    }

    /**
     * One value per row in row order, taken from the list for the current mode; an empty list
     * gives an empty array.
     */
    private double[] penaltyArray()
    {
        double[] penalties;
        int pi = 0;

        if (race.getPenalty().isNumeric() && race.getPenalty().value0to5())
        {
            penalties = new double[biathlonControls.size()];
            for (BiathlonControl control: biathlonControls)
                penalties[pi++] = control.getPenalty();
        }
        else
        {
            penalties = new double[genericControls.size()];
            for (PenaltyControl control: genericControls)
                penalties[pi++] = control.getPenalty();
        }
        
        return(penalties);
    }
    
    private void setRacerPenalties()
    {
        // A racer with no penalties gets resetPenalties before the list is read.
        if (racer.getPenalties().size() == 0)
            racer.resetPenalties();

        ArrayList<RacerPenalty> penalties = racer.getPenalties();
        // Sorting by number makes list index pi match row pi, labelled pi + 1.
        Collections.sort(penalties, new RacerPenaltyComparator());
        Penalty penalty = race.getPenalty();
        
        if (penalty.isNumeric() && penalty.value0to5())
        {
            // Rows are rebuilt only when the racer's penalty count differs from the row count,
            // e.g. moving from a racer with 3 to one with 4; the rebuild drops focus.
            if (racer.getPenaltyCount() != biathlonControls.size())
            {
                resetPenaltyControls();
                initBiathlonControls();
            }
            setRacerBiathlonPenalties(penalties);
        }
        else
        {
            if (racer.getPenaltyCount() != genericControls.size())
            {
                resetPenaltyControls();
                initGenericControls();
            }
            setRacerGenericPenalties(penalties);
        }
        
    }
    
    private void setRacerBiathlonPenalties(ArrayList<RacerPenalty> penalties)
    {
        // Values are truncated to int, and rows past the end of the list show 0, e.g. 2 stored
        // penalties with a count of 4 leave rows 3 and 4 at 0.
        for (int pi = 0; pi < racer.getPenaltyCount(); pi++)
            biathlonControls.get(pi).setValue(pi < penalties.size() ?
                                                        (int)penalties.get(pi).getValue() :
                                                        0);
    }
    
    private void setRacerGenericPenalties(ArrayList<RacerPenalty> penalties)
    {
        // Same as the biathlon case, but keeping the double value.
        for (int pi = 0; pi < racer.getPenaltyCount(); pi++)
            genericControls.get(pi).setPenalty(pi < penalties.size() ?
                                                            penalties.get(pi).getValue() :
                                                            0);
    }
    
    private void initPenaltyControls()
    {
        Penalty penalty = race.getPenalty();
        
        if (penalty.isNumeric() && penalty.value0to5())
            initBiathlonControls();
        else
            initGenericControls();
    }

    /**
     * Old row indices become invalid here, so focus goes back to -1.
     */
    private void resetPenaltyControls()
    {
        penalties.removeAllViews();
        biathlonControls.clear();
        genericControls.clear();
        focus = -1;
    }
    
    private void initBiathlonControls()
    {
        int penaltyCount = racer.getPenaltyCount();
        RelativeLayout.LayoutParams layoutParams;
        int parent = 0;
        
        for (int pi = 0; pi < penaltyCount; pi++)
        {
            BiathlonControl control = new BiathlonControl(context);

            // Ids start at 1 because the BELOW rule needs a nonzero id; the first row, with parent
            // 0, gets no rule and sits at the top, and each later row goes under the previous one.
            control.setId(pi + 1);
            control.setLabel(String.format("%s %d:", penalty, pi + 1));
            layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (parent > 0)
                layoutParams.addRule(RelativeLayout.BELOW, parent);
            penalties.addView(control, layoutParams);
            biathlonControls.add(control);
            parent = control.getId();
        }
    }

    private void initGenericControls()
    {
        int penaltyCount = racer.getPenaltyCount();
        boolean timePenalty = ! race.getPenalty().isNumeric();
        RelativeLayout.LayoutParams layoutParams;
        int parent = 0;
        
        for (int pi = 0; pi < penaltyCount; pi++)
        {
            PenaltyControl control = new PenaltyControl(context);

            control.setId(pi + 1);
            control.setLabel(String.format("%s %d:", penalty, pi + 1));
            // Generic rows also carry the time flag and the tap handler, with a tag pointing from
            // the value view back to the row.
            control.setTimePenalty(timePenalty);
            control.getPenaltyValue().setTag(control);
            control.getPenaltyValue().setOnClickListener(onPenaltyClick);
            layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (parent > 0)
                layoutParams.addRule(RelativeLayout.BELOW, parent);
            penalties.addView(control, layoutParams);
            genericControls.add(control);
            parent = control.getId();
        }
    }
    
    @Override
    public void numPadNumKeyClicked(InputMethod input, String value)
    {
        // The numpad passes its whole buffer, so each key rewrites the focused row's value at
        // once.
        if (focus >= 0 && focus < genericControls.size())
            genericControls.get(focus).setPenalty(value);
    }

    @Override
    public void numPadEnterClicked(InputMethod input, String value)
    {
        if (focus >= 0 && focus < genericControls.size())
        {
            PenaltyControl control = genericControls.get(focus);
            
            // Enter commits the buffer, with an empty buffer stored as "0.0".
            control.setPenalty(TextUtils.isEmpty(value) ? "0.0" : value);
            control.setFocus(false);
        }

        // Focus moves cyclically, from -1 or the last row to row 0; at least one generic row must
        // exist, because % by a zero size throws.
        focus = (focus + 1) % genericControls.size();
        PenaltyControl control = genericControls.get(focus);
        
        control.setFocus(true);
        if (control.getPenalty() != 0.0)
            numpad.setBuffer(control.getPenaltyValue().getText().toString());
        else
            numpad.clearBuffer();
    }

    @Override
    public void numPadDeleteClicked(InputMethod input, String value)
    {
        if (focus >= 0 && focus < genericControls.size())
            genericControls.get(focus).setPenalty(value);
    }

    @Override
    public void numPadCustomKeyClicked(InputMethod input, int keyIndex, String value)
    {
        if (focus >= 0 && focus < genericControls.size())
        {
            PenaltyControl control = genericControls.get(focus);
            
            // Key index 1 writes the buffer unchanged; the other key toggles a leading minus, e.g.
            // "3.5" and "-3.5", and puts the result back into the numpad buffer so typing
            // continues from the signed text.
            if (keyIndex == 1)
                control.setPenalty(value);
            else
            {
                if (value.startsWith("-"))
                    value = value.substring(1);
                else
                    value = "-" + value;
                control.setPenalty(value);
                input.setBuffer(value);
            }
        }
    }
    
    @Override
    public void onEditorEnter(TimeEditor editor)
    {
        if (focus >= 0 && focus < genericControls.size())
        {
            long value = editor.getTime();
            
            // The editor's thousandths become the stored value, e.g. 2500 becomes 2.5; focus then
            // advances cyclically as with the numpad.
            genericControls.get(focus).setPenalty((double) value / 1000);
            genericControls.get(focus).setFocus(false);
        }
        
        focus = (focus + 1) % genericControls.size();
        PenaltyControl control = genericControls.get(focus);
        double penalty = control.getPenalty();
        
        control.setFocus(true);
        timeEditor.setAccuracy(10);
        timeEditor.setTime((long)(penalty * 1000));
        updateStatusButton(penalty);
    }

    @Override
    public void onEditorStatus(TimeEditor editor)
    {
        if (focus >= 0 && focus < genericControls.size())
        {
            PenaltyControl control = genericControls.get(focus);
            // Flips the sign, e.g. 2.5 becomes -2.5: the button switches to the penalty label and
            // the editor's negative flag is toggled to match.
            double penalty = - control.getPenalty();
            
            updateStatusButton(penalty);
            control.setPenalty(penalty);
            editor.setNegative(!editor.isNegative());
        }
    }

    @Override
    public void onEditorClose(TimeEditor editor)
    {
        if (focus >= 0 && focus < genericControls.size())
        {
            PenaltyControl control = genericControls.get(focus);
            control.setFocus(false);
        }
        
        // Closing drops focus, so the next tap starts a new edit.
        focus = -1;
        editor.setVisibility(View.GONE);
    }
    
    private void updateStatusButton(double penalty)
    {
        // Zero and positive values show the bonus label; negative values show the penalty label.
        if (penalty >= 0)
            timeEditor.setStatusButtonText(bonus);
        else
            timeEditor.setStatusButtonText(this.penalty);
    }
    
    public interface RacerPenaltiesListener
    {
        /**
         * Next carries values while stepping between racers; Result comes from the left or right
         * button.
         */
        void onRacerPenaltiesNext(RacerPenalties fragment, int requestCode, Intent data);
        void onRacerPenaltiesResult(int requestCode, int result, Intent data);
    }

}
