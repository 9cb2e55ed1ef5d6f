/*
 * A BinarySwitch whose two sides read On/Off, or Yes/No when the yes/no attribute is set. The XML
 * constructor reads that flag and the title text, line count and gravity, and init applies them
 * once the layout has finished inflating.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

public class OnOffSwitch extends BinarySwitch {

	private boolean yesNoSwitch;
	private int gravity;

	public OnOffSwitch(Context context) {
		super(context);
	}
	
	public OnOffSwitch (Context context, AttributeSet attrs) {
		super(context,attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OnOffSwitch);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
                // The case numbers are the attribute positions in R.styleable.OnOffSwitch.
                case 3: // yes/no switch
                    yesNoSwitch = a.getBoolean(attr, false);
                    break;

                case 2: // title text
                    titleText = a.getString(attr);
                    break;

                case 1: // title lines
                    lines = a.getInt(attr, 0);
                    break;

                case 0: // title gravity
                    String g = a.getString(attr);
                    // Only "left", "center" and "right" are recognized, in any letter case; other
                    // values leave gravity at 0, which init skips.
                    if (!TextUtils.isEmpty(g)) {
                        if (g.equalsIgnoreCase("left")) {
                            gravity = Gravity.START;
                        }else if (g.equalsIgnoreCase("center")) {
                            gravity = Gravity.CENTER;
                        }else if (g.equalsIgnoreCase("right")) {
                            gravity = Gravity.END;
                        }
                    }
                    break;
            }
        }
        a.recycle();

	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after inflation so the title view exists when the XML settings are applied.
		init();
	}

	@Override
	protected void init() {
		super.init();
		
		if (titleText!=null) {
			setTitle(titleText);
		}
		// A line count of 0 or less, or a gravity of 0, leaves the title's own settings in place.
		if (lines>0) title.setLines(lines);
        if (gravity!=0) title.setGravity(gravity);

		Resources r = getResources();
		// The switch is fixed at 50 dp, converted to pixels for the current density.
		setSwitchWidth((int)RaceUtils.dp2px(context, 50));
		if (yesNoSwitch) {
			setLeftTitle(r.getString(R.string.Yes));
			setRightTitle(r.getString(R.string.No));
		}else{
			setLeftTitle(r.getString(R.string.On));
			setRightTitle(r.getString(R.string.Off));
		}
	}
	
}
