/*
 * Collects a racer sequence number from the NumPad, a hardware keyboard or a barcode scanner and
 * returns it in a PICK result intent. The result carries Sequence, Tag, Edit and RacerId, and the
 * last three are echoed unchanged from the caller's extras. onCreate reads those extras and picks
 * the input mode. NumPad callbacks mirror the buffer into the text field and send Enter to
 * processEnter. processEnter either returns at once, when the race accepts names in any order, or
 * checks the number against the Minimum..Maximum range through validateSequence before returning
 * it through confirmedClicked.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activity to collect a racer sequence number and return it to the caller.
 */
public class RecordSequence extends BaseActivity implements InputMethod.InputListener {
    private Race race;
    private NumPad numpad;
    private EditText sequence;
    private TextView limits;
    /**
     * Together with edit and rid, this is copied back unchanged into every result, including
     * cancel.
     */
    private int tag;
    private boolean edit;
    /**
     * Inclusive bounds on the accepted sequence; the defaults of 1 and Integer.MAX_VALUE apply
     * when the caller sets no limits.
     */
    private int min;
    private int max;
    private boolean scanner;
    private String title;
    /**
     * Sequence the caller already holds, 0 when none; processEnter compares the entry with it.
     */
    private int seq;
    private long rid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.recordsequence);
        this.race = FenraroApplication.getInstance().getCurrentRace();
        Intent intent = this.getIntent();
        this.tag = intent.getIntExtra("Tag", 0);
        this.min = intent.getIntExtra("Minimum", 1);
        this.max = intent.getIntExtra("Maximum", Integer.MAX_VALUE);
        this.edit = intent.getBooleanExtra("Edit", false);
        this.title = intent.getStringExtra("Title");
        this.seq = intent.getIntExtra("Sequence", 0);
        this.rid = intent.getLongExtra("RacerId", 0l);
        this.scanner = intent.getBooleanExtra("Scanner", false);

        Resources resources = this.getResources();
        this.navBar.hideRightButton(true);
        this.navBar.createLeftCancelButton();
        if (this.title == null) {
            this.navBar.setTitle(resources.getString(R.string.record_sequence));
        } else {
            navBar.setTitle(title);
        }
        addToolbarHelp();
        // Cancel returns RESULT_OK, not RESULT_CANCELED, with Sequence 0 and the caller's other
        // values.
        setLeftButtonOnClickListener(view -> {
            Intent intent1 = new Intent("android.intent.action.PICK");
            intent1.putExtra("Sequence", 0);
            intent1.putExtra("Tag", tag);
            intent1.putExtra("Edit", edit);
            intent1.putExtra("RacerId", rid);
            setResult(RESULT_OK, intent1);
            finish();
            return false;
        });

        this.sequence = findViewById(R.id.sequence);
        if (this.scanner) {
            this.sequence.requestFocus(View.FOCUS_DOWN);
            this.sequence.setOnEditorActionListener((v, actionId, event) -> {
                // Handle pressing ENTER on scanner
                if (actionId >= EditorInfo.IME_ACTION_UNSPECIFIED && actionId <= EditorInfo.IME_ACTION_PREVIOUS) {
                    // Leading zeros are stripped, but a final 0 is kept: "00042" becomes "42" and
                    // "000" becomes "0".
                    String srid = v.getText().toString().replaceFirst("^0+(?!$)", "");   // remove leading 0s
                    if (srid.length() > 0) {
                        // Keep only the last characters if a scan code length is set
                        if (RecordSequence.this.race.getScanCodeLength() > 0 && RecordSequence.this.race.getScanCodeLength() < srid.length()) {
                            srid = srid.substring(srid.length() - RecordSequence.this.race.getScanCodeLength());
                        }
                        RecordSequence.this.processEnter(srid);
                    }
                }
                return true;
            });
        } else if (RaceUtils.hasHardwareKeyboard()) {
            this.sequence.requestFocus();
        } else {
            // With no scanner and no hardware keyboard the field cannot take focus, so the system
            // keyboard stays closed and the NumPad is the only input.
            this.sequence.setFocusable(false);  // Use virtual keyboard that comes with NumPad
        }
        this.limits = findViewById(R.id.limit);
        // The range label appears only when at least one limit differs from its default.
        if (this.min > 1 || this.max < Integer.MAX_VALUE) {
            this.limits.setText(String.format(this.getString(R.string.sequence_range), this.min, this.max));
            this.limits.setVisibility(View.VISIBLE);
        }
        this.numpad = findViewById(R.id.numpad);
        this.numpad.setMaxDigits(10);
        this.numpad.hideCustomButton(true);

        // An existing sequence is preloaded into both the NumPad buffer and the field, so editing
        // starts from it.
        if (this.seq > 0) {
            this.numpad.setBuffer(Integer.toString(this.seq));
            this.sequence.setText(this.numpad.getBuffer());
        }

        this.numpad.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.scanner) {
            this.sequence.requestFocus(View.FOCUS_DOWN);
            // Focus is checked again 100 ms later and requested once more if the field does not
            // have it.
            new Handler().postDelayed(() -> {
                if (!RecordSequence.this.sequence.hasFocus()) {
                    RecordSequence.this.sequence.requestFocus(View.FOCUS_DOWN);
                }
            }, 100);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rc = true;
        // With a hardware keyboard, key-down events go to the NumPad first and stop there if it
        // handles them; all other events take normal dispatch.
        if (RaceUtils.hasHardwareKeyboard()) {
            // Send hardware keyboard events to the virtual keyboard unless the virtual keyboard is up
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (this.numpad.dispatchIMKeyEvent(event)) {
                    return true;
                }
            }
        }
        if (rc) {
            rc = super.dispatchKeyEvent(event);
        }
        return rc;
    }

    /**
     * Validate sequence number and return to caller if validated
     *
     * @param selSeq : the sequence number to validate
     */
    private void validateSequence(int selSeq) {
        // An out-of-range number shows the range alert and clears both the field and the NumPad
        // buffer so entry starts over; an in-range number is returned.
        if (selSeq < this.min || selSeq > this.max) {
            this.showAlert(String.format(this.getString(R.string.sequence_range), this.min, this.max), true);
            this.sequence.setText("");
            this.numpad.clearBuffer();
        } else {
            this.confirmedClicked(selSeq);
        }
    }

    /**
     * Process entry of sequence number
     *
     * @param buffer the entered text
     */
    private void processEnter(String buffer) {
        buffer = buffer.trim();
        // Text that does not parse (empty, non-numeric or beyond int range) leaves selSeq at 0.
        int selSeq = 0;
        try {
            selSeq = Integer.parseInt(buffer);
        } catch (Exception e) {
            // ignore
        }

        // Return directly if names can be entered in any order
        if (FenraroApplication.getInstance().getCurrentRace().namesInAnyOrder()) {
            Intent result = new Intent("android.intent.action.PICK");
            if (this.seq == selSeq) {
                selSeq = 0;
            }
            result.putExtra("Sequence", selSeq);
            result.putExtra("Tag", this.tag);
            result.putExtra("Edit", this.edit);
            result.putExtra("RacerId", this.rid);
            this.setResult(RESULT_OK, result);
            this.finish();
        } else {
            // An unchanged number is returned without a range check, so seq 0 with an empty entry
            // returns 0. A new number must pass validateSequence.
            if (this.seq != selSeq) {
                this.validateSequence(selSeq);
            } else {
                this.confirmedClicked(selSeq);
            }
        }
    }

    @Override
    public void numPadNumKeyClicked(InputMethod numPad, String buffer) {
        this.sequence.setText(buffer);
    }

    @Override
    public void numPadCustomKeyClicked(InputMethod numPad, int key, String buffer) {
        // Not used
    }

    @Override
    public void numPadEnterClicked(InputMethod numPad, String buffer) {
        this.processEnter(buffer);
    }

    @Override
    public void numPadDeleteClicked(InputMethod numPad, String buffer) {
        this.sequence.setText(buffer);
    }

    @Override
    protected void confirmedClicked(final long data) {
        // Set the numbered sequence returned
        Intent result = new Intent("android.intent.action.PICK");
        // The long is narrowed to int; every call in this class passes an int value.
        result.putExtra("Sequence", (int) data);
        result.putExtra("Tag", this.tag);
        result.putExtra("Edit", this.edit);
        result.putExtra("RacerId", this.rid);
        this.setResult(RESULT_OK, result);
        this.finish();
    }

    @Override
    public void onKeyboardStateChanged(boolean shown) {
        super.onKeyboardStateChanged(shown);
        // The system keyboard is closed whenever it appears while the field has focus, so entry
        // stays on the hardware keyboard or the NumPad.
        if (shown && this.sequence.hasFocus()) {
            // Hide virtual keyboard for native one
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(RecordSequence.this.sequence.getWindowToken(), 0);
            }
        }
    }
}
