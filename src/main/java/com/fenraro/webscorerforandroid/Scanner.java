/*
 * Receives codes typed into an EditText by a bar-code scanner or RFID reader that acts as a
 * keyboard, and passes each completed code on. In BarCode mode a code has its leading zeroes
 * stripped and is cut to the fixed length, then is sent as a number-key click followed by an enter
 * click to the InputMethod listener. In RFID mode the first comma-separated field becomes a tag
 * ID, which is reported to RaceTimer with the racer found for it. The editor handler reads both
 * fields, so setScannerMode and setRaceTimer should be called before codes arrive. start and
 * getFocus keep the EditText focused so scanned keystrokes land in it.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Scanner extends InputMethod
{
	public enum ScannerMode
	{
		BarCode,
		RFID
	}

	private EditText barCode;
	private ScannerMode scannerMode;
	private Race race;
	private RaceTimer raceTimer;
	/**
	 * Static, so the key height found by any instance is shared by totalHeight and by later
	 * instances.
	 */
	private static int keyhightpx;

	public Scanner(Context context)
	{
		super(context);
		init();
	}

	public Scanner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Height of the key row plus 6 dp of padding, in pixels. It is only the padding until some
	 * instance has run init.
	 */
	public static int totalHeight()
	{
		return keyhightpx + (int)RaceUtils.dp2px(FenraroApplication.getContext(), 6);
	}

	private void init()
	{
		type = InputType.Scanner;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.scanner, this, true);

		race = FenraroApplication.getInstance().getCurrentRace();
		myself = findViewById(R.id.scanner_root);

		// The root view's tag may hold a dp string for the key height. If the tag is empty and no
		// height was stored earlier, the numpad key-height dimension is used.
		String keyHeight = (String)myself.getTag();
		if (!TextUtils.isEmpty(keyHeight))
		{
			keyhightpx = (int)RaceUtils.dpString2px(getContext(), keyHeight);
		}

		if (keyhightpx == 0)
		{
			keyhightpx = getResources().getDimensionPixelSize(R.dimen.numpad_key_height);
		}

		barCode = findViewById(R.id.edittext);

		this.custom = findViewById(R.id.nobib);
		// Sends custom button 1 with the current buffer, unless input is disabled.
		this.custom.setOnClickListener((v) -> {
            if (disabled)
            {
                return;
            }
            if (listener != null)
            {
                listener.numPadCustomKeyClicked(Scanner.this, 1, buffer.toString());
            }
        });

		barCode.setOnEditorActionListener((v, actionId, event) -> {
			// Actions outside the IME_ACTION range, and any action while disabled, are consumed
			// without reading the field.
			if (actionId < EditorInfo.IME_ACTION_UNSPECIFIED || actionId > EditorInfo.IME_ACTION_PREVIOUS)
			{
				return true;
			}

			if (disabled)
			{
				return true;
			}

			buffer.delete(0, buffer.length());
			// The pattern always leaves at least one character: '00123' becomes '123' and '000'
			// becomes '0'.
			if (scannerMode == ScannerMode.BarCode)
			{
				// strip leading zeroes from bar code scans
				buffer.append(v.getText().toString().replaceFirst("^0+(?!$)", ""));
			}
			else
			{
				buffer.append(v.getText().toString());
			}

			if (buffer.length() > 0 && listener != null)
			{
				String str = buffer.toString();
				Log.d("SCANNER", str);

				if (scannerMode == ScannerMode.BarCode)
				{
					// A positive scan-code length keeps only the trailing characters. With length
					// 4, '98765' becomes '8765', and codes no longer than the length pass
					// unchanged. The first character is sent as a key click before the enter click
					// that carries the full code.
					if (race.getScanCodeLength() > 0 && race.getScanCodeLength() < str.length())
					{
						str = str.substring(str.length() - race.getScanCodeLength());
					}
					listener.numPadNumKeyClicked(Scanner.this, str.substring(0, 1));
					listener.numPadEnterClicked(Scanner.this, str);
				}
				else
				{
					String tagId = null;
					String obuBuffer = buffer.toString();
					// Only the text before the first comma is used as the tag, so 'A1B2,x' gives
					// 'A1B2'. That text is then trimmed to the chip-ID length in the same way bar
					// codes are trimmed.
					String[] obuFields = obuBuffer.split(",");
					String fragment = obuFields[0];

					// fixed-length chip IDs: keep only the trailing digits
					if (race.getChipIdLength() > 0 && race.getChipIdLength() < fragment.length())
					{
						fragment = fragment.substring(fragment.length() - race.getChipIdLength());
					}
					tagId = fragment;

					// Tags are reported only when a race timer is set, together with the current
					// clock time and the racer looked up by tag.
					if (raceTimer != null)
					{
						Racer r = race.findRacerByTag(tagId);
						raceTimer.tagDetected(tagId, System.currentTimeMillis(), r, "MAR", 1, 0, 0, -1, null);
					}
				}
			}
			((EditText)v).getText().clear();
			return true;
		});

		barCode.setOnTouchListener((v, event) -> {
			if (event.getAction() != MotionEvent.ACTION_UP)
			{
				return false;
			}

			final int DRAWABLE_RIGHT = 2;

			// Index 2 of getCompoundDrawables is the right-hand drawable. An ACTION_UP at or past
			// its left edge opens the system input-method picker and consumes the touch; other
			// touches fall through to the EditText.
			Drawable[] drawables = barCode.getCompoundDrawables();
			if (drawables.length > DRAWABLE_RIGHT && drawables[DRAWABLE_RIGHT] != null)
			{
				// Did they tap on the right drawable?
				if (event.getRawX() >= (barCode.getRight() - drawables[DRAWABLE_RIGHT].getBounds().width()))
				{
					Context appContext =context;
					InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.showInputMethodPicker();
					}
					return true;
				}
			}
			return false;
		});

	}

	@Override
	public void clearBuffer()
	{
		super.clearBuffer();
		// Also empties the EditText so a partly received code is not joined to the next scan.
		barCode.getText().clear();
	}

	@Override
	public void start()
	{
		Log.d("SCANNER", "Start (request focus)");
		super.start();
		if (type == InputType.Scanner)
		{
			barCode.requestFocus(FOCUS_FORWARD | FOCUS_DOWN);
			// The prompt hint is set only when the configuration reports no hardware keyboard.
			if (!isHardwareKeyboardAvailable())
			{
				barCode.setHint(context.getString((scannerMode == ScannerMode.BarCode) ? R.string.scanner_prompt : R.string.reader_prompt));
			}
		}
	}

	@Override
	public void onSoftKeyboardStateChanged(boolean pressed)
	{
		// When the state becomes pressed while the scan field has focus, the soft keyboard is
		// hidden again and the prompt hint is restored.
		super.onSoftKeyboardStateChanged(pressed);
		if (pressed)
		{
			if (barCode.hasFocus())
			{
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(barCode.getWindowToken(), 0);
				}
				barCode.setHint(context.getString((scannerMode == ScannerMode.BarCode) ? R.string.scanner_prompt : R.string.reader_prompt));
			}
		}
	}

	public void getFocus()
	{
		Log.d("SCANNER", "Get focus");

		if (type == InputType.Scanner)
		{
			barCode.requestFocus(FOCUS_FORWARD | FOCUS_DOWN);
		}
	}

	private boolean isHardwareKeyboardAvailable()
	{
		Configuration config = getResources().getConfiguration();
		Log.d("ISKBD", String.format("Hardware keyboard hidden:%d, type:%d", config.hardKeyboardHidden, config.keyboard));
		// Any keyboard type other than KEYBOARD_NOKEYS counts as available, whether or not it is
		// hidden.
		return (config.keyboard != Configuration.KEYBOARD_NOKEYS);
	}

	public ScannerMode getScannerMode()
	{
		return scannerMode;
	}

	public void setScannerMode(ScannerMode scannerMode)
	{
		this.scannerMode = scannerMode;
	}

	public RaceTimer getRaceTimer()
	{
		return raceTimer;
	}

	public void setRaceTimer(RaceTimer raceTimer)
	{
		this.raceTimer = raceTimer;
	}
}
