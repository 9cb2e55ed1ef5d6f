/*
 * A numeric keypad view that builds a digit string in the inherited buffer and reports each key
 * press to the inherited listener. The constructors read the narrow flag and then call init, which
 * inflates the matching layout, finds the keys and wires every key to edit the buffer. Hardware
 * key events reach dispatchIMKeyEvent, which forwards them as performClick on the same buttons, so
 * taps and physical keys follow the same rules. The static key height set in init drives
 * totalHeight and largeNumpad for other callers.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class NumPad extends InputMethod {

	private Button[] numbers;
	private Button enter;
	private Button shortEnter;
	private Button delete;
	private Button longDelete;
	private OnClickListener clickListener;
	/**
	 * Read from the styled attributes in the two-argument constructor before init runs, so it
	 * picks the layout; with the context-only constructor it stays false.
	 */
	private boolean narrow;
	public static boolean largeNumpad;
	/**
	 * Static, so it is shared by every NumPad and keeps the last value found when a later layout's
	 * root has no height tag.
	 */
	private static int keyhightpx;

	public NumPad(Context context, AttributeSet attrs) {
		super(context,attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumPad);
		final int N = a.getIndexCount();
		for(int i=0;i<N;i++) {
			int attr = a.getIndex(i);
			switch(attr) {
			// Index 0 is the position of the narrow attribute in R.styleable.NumPad.
			case 0: // narrow
				narrow = a.getBoolean(attr, false);
				break;
			}
		}
		a.recycle();

		init();
	}

	public NumPad(Context context) {
		super(context);

		init();
	}

	/**
	 * Initializes the view
	 */
	protected void init() {
		type = InputType.Numpad;
		
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (narrow) {
			vi.inflate(R.layout.numpad_narrow,this,true);
		}else{
			vi.inflate(R.layout.numpad,this,true);
		}
		// The layout editor preview stops after inflating, before the application preferences and
		// key wiring are touched.
		if (this.isInEditMode()) return;
		numbers = new Button[10];
		SharedPreferences settings = FenraroApplication.getInstance().getPreferences();
		boolean phone = settings.getBoolean("Phone",true);
		myself = (RelativeLayout)findViewById(R.id.numpad_root);
		
		// what is my height?
		String height = (String)myself.getTag();
		if (!TextUtils.isEmpty(height)) {
			NumPad.keyhightpx = (int) RaceUtils.dpString2px(getContext(),height);
		}
		int defaultHeight = getResources().getDimensionPixelSize(R.dimen.numpad_key_height);
		if (keyhightpx==0) keyhightpx = defaultHeight;
		// True only when the layout asks for taller keys than the default dimension.
		largeNumpad = (keyhightpx>defaultHeight);

		numbers[0] = (Button)findViewById(R.id.key0);	
		if (phone) {
			numbers[1] = (Button)findViewById(R.id.key1);
			numbers[2] = (Button)findViewById(R.id.key2);
			numbers[3] = (Button)findViewById(R.id.key3);
			numbers[4] = (Button)findViewById(R.id.key4);
			numbers[5] = (Button)findViewById(R.id.key5);
			numbers[6] = (Button)findViewById(R.id.key6);
			numbers[7] = (Button)findViewById(R.id.key7);
			numbers[8] = (Button)findViewById(R.id.key8);
			numbers[9] = (Button)findViewById(R.id.key9);
		}else{
			numbers[1] = (Button)findViewById(R.id.key7);
			numbers[2] = (Button)findViewById(R.id.key8);
			numbers[3] = (Button)findViewById(R.id.key9);
			numbers[4] = (Button)findViewById(R.id.key4);
			numbers[5] = (Button)findViewById(R.id.key5);
			numbers[6] = (Button)findViewById(R.id.key6);
			numbers[7] = (Button)findViewById(R.id.key1);
			numbers[8] = (Button)findViewById(R.id.key2);
			numbers[9] = (Button)findViewById(R.id.key3);
		}
		enter = (Button)findViewById(R.id.enter);
		shortEnter = (Button)findViewById(R.id.shortenter);
		delete = (Button)findViewById(R.id.delete);
		longDelete = (Button)findViewById(R.id.longdelete);
		custom = (Button)findViewById(R.id.custom);
		custom2 = (Button)findViewById(R.id.custom2);

		clickListener =  (v) -> {
			if (disabled) return;
			// Once the buffer holds maxDigits characters, further digits are dropped and the
			// listener is not told.
			if (buffer.length()<maxDigits) {
				// The tag is the Integer index set below, so append adds its decimal digit.
				buffer.append(v.getTag());
				if (listener!=null) listener.numPadNumKeyClicked(NumPad.this,buffer.toString());
			}
		}; 

		for (int i=0;i<10;i++) {
			numbers[i].setOnClickListener(clickListener);
			numbers[i].setTag(i);
			numbers[i].setText(Integer.toString(i));
		}

		enter.setOnClickListener((v) -> {
			if (disabled) return;
			if (listener!=null) listener.numPadEnterClicked(NumPad.this,buffer.toString());
		});
		
		// Shown in place of enter when custom2 is configured, and reports the same way.
		shortEnter.setOnClickListener((v) -> {
            if (disabled) return;
            if (listener!=null) listener.numPadEnterClicked(NumPad.this,buffer.toString());
        });

		delete.setOnClickListener((v) -> {
			if (disabled) return;
			if (buffer.length()>0) {
				buffer.deleteCharAt(buffer.length()-1);
			}
			// The listener is notified even when the buffer was already empty and nothing was
			// removed.
			if (listener!=null) listener.numPadDeleteClicked(NumPad.this, buffer.toString());
		});

		longDelete.setOnClickListener((v) -> {
			if (disabled) return;
			if (buffer.length()>0) {
				buffer.deleteCharAt(buffer.length()-1);
			}
			if (listener!=null) listener.numPadDeleteClicked(NumPad.this, buffer.toString());
		});

		customValue = "";
		custom.setOnClickListener((v) -> {
			if (disabled) return;
			if (!customValue.isEmpty()) {
				// A non-empty custom value is added at most once: if a non-empty buffer already
				// contains it, the press is ignored without notifying. With customValue "A", "12"
				// becomes "12A", and a second press does nothing.
				if ((buffer.length()!=0) && (buffer.toString().contains(customValue))) return;
				buffer.append(customValue);
			}
			// An empty custom value appends nothing but still reports key 1 with the current
			// buffer.
			if (listener!=null) listener.numPadCustomKeyClicked(NumPad.this,1,buffer.toString());
		});

		custom2Value = "";
		custom2.setOnClickListener((v) -> {
			if (disabled) return;
			if (!custom2Value.isEmpty()) {
				if ((buffer.length()!=0) && (buffer.toString().contains(custom2Value))) return;
				buffer.append(custom2Value);
			}
			if (listener!=null) listener.numPadCustomKeyClicked(NumPad.this,2,buffer.toString());
		});

	}

    @Override
    public void hideCustomButton(boolean hide){
        super.hideCustomButton(hide);
        // Key 0 is anchored to the right of whichever of longdelete or custom stays visible;
        // addRule replaces the earlier RIGHT_OF anchor.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) numbers[0].getLayoutParams();
        if (hide){
            delete.setVisibility(View.GONE);
            longDelete.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.longdelete);
        }else{
            longDelete.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.custom);
        }
        numbers[0].setLayoutParams(params);
    }

    @Override
    public void configureCustom2Button(String title, String help) {
        super.configureCustom2Button(title, help);
        // custom2 and shortEnter take the space of the full-width enter key.
        enter.setVisibility(GONE);
        custom2.setVisibility(VISIBLE);
        shortEnter.setVisibility(VISIBLE);
    }

    public static int totalHeight() {
		// Four key rows, each the key height plus 2 dp of spacing; for keys of 60 px where 2 dp is
		// 4 px, the result is 256 px.
		return (keyhightpx+(int)RaceUtils.dp2px(FenraroApplication.getContext(),2))*4;		
	}
	
	/**
	 * @param event
	 * @return true if keyevent was consumed
	 */
	@Override
	public boolean dispatchIMKeyEvent(KeyEvent event) {
		// Without a hardware keyboard no event is consumed; only key-down events are handled, so
		// key-up always returns false.
		if (!RaceUtils.hasHardwareKeyboard()) return false;
		if (event.getAction()==KeyEvent.ACTION_DOWN) {
			if (event.getNumber()>='0' && event.getNumber()<='9') {
				int number = event.getNumber()-'0';
				Log.d("NUMPAD",String.format("Number key %d pressed",number));
				if (number>=0 && number<=9) {
					// Uses the array index, so a physical digit hits the right key in either row
					// order, and disabled and maxDigits apply as for taps.
					numbers[number].performClick();
					return true;
				}
			}else if (event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
				Log.d("NUMPAD","Enter key pressed");
				enter.performClick();
				return true;
			}else if (event.getKeyCode()==KeyEvent.KEYCODE_DEL) {
				Log.d("NUMPAD","Del key pressed");
				delete.performClick();
				return true;
			}else if (event.getNumber()=='+') {
				Log.d("NUMPAD","+ (no bib) key pressed");
				custom.performClick();
				return true;
			}
		}
		return false;
	}

}
