/*
 * A touchable box that shows one racer's bib, name, status and time, in either a compact small
 * layout or a wider large layout, and is also used as a "no bib" box or an empty filler. The
 * constructor sizes the text from dimension resources according to box size, box type and the
 * system font scale. setRacer caches two race flags that setStatus later uses to choose between
 * the status line and the distance line. onTouchEvent tracks each tap itself: a down shows a
 * pressed background, a move past the touch slop cancels the tap, and an up clicks and then calls
 * restoreBackgroundResource to repaint the background from the racer's lap state.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class RacerBox extends CustomButton
{
    // Button types.
    public static final int BUTTON_TYPE_RACER = 0;
    public static final int BUTTON_TYPE_NOBIB = 1;
    public static final int BUTTON_TYPE_FILLER = -1;

    private int boxWidth;
    private int boxHeight;
    private Racer racer;
    /**
     * True when the attached racer's race is multi-lap; set only by setRacer.
     */
    private boolean laps;
    /**
     * True unless the race is mass start or split time; together with laps it sends small-box
     * status text to the distance line.
     */
    private boolean time;
    /**
     * Fixed at construction; it must be assigned before setType runs, because setType reads it to
     * pick the no-bib label.
     */
    private final boolean smallBox;
    
    /**
     * One of the BUTTON_TYPE_ constants; no-bib boxes ignore status and time updates.
     */
    private int type;
    private int sequence;
    /**
     * Lets the click handler keep the pressed background after a tap; it is cleared at the end of
     * every ACTION_UP.
     */
    private boolean ignoreTap;
    /**
     * True while the current gesture still counts as a tap; a cancel, too much movement or the
     * final up clears it.
     */
    private boolean td;
    /**
     * Raw screen coordinates of the ACTION_DOWN, compared against later moves.
     */
    private int tdX;
    private int tdY;
    protected final int mTouchSlop;

    /**
     * Wall-clock milliseconds of the latest ACTION_DOWN.
     */
    protected long tapTime;
    
    public RacerBox(Context context)
    {
        this(context, false);
    }

    public RacerBox(Context context, boolean boxSmall)
    {
        this(context, boxSmall, BUTTON_TYPE_RACER);
    }

    public RacerBox(Context context, boolean boxSmall, int type)
    {
        super(context);
        
        smallBox = boxSmall;
        
        // setType runs before the text sizes are set, so the no-bib label gets its text first and
        // the size is applied afterwards.
        setType(type);
        
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        
        if (boxSmall == true)
        {
            if (type == BUTTON_TYPE_RACER)
            {
                // A font scale above 1.0 means the user has enlarged system fonts, so the scaled
                // bib dimension is used instead of the normal one.
                if (config.fontScale > 1.0f)
                {
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.large_scaled_bib_size));
                }
                else
                {
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.large_bib_size));
                }
            }
            else
            {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.label_large_text_size));
            }
            
            // Small boxes have no time line; setTime sends the time to the status line instead.
            super.setTimeVisibility(View.GONE);
            super.setDistTextStyle(Typeface.DEFAULT);
            super.setDistTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.smallbox_dist_text_size));
            
            if (config.fontScale > 1.0f)
            {
                super.setDistTopMargin(resources.getDimensionPixelSize(R.dimen.sb_scaled_distance_top_margin));
            }
            else
            {
                super.setDistTopMargin(resources.getDimensionPixelSize(R.dimen.smallbox_distance_top_margin));
            }
            
            super.centerStatus();
        }
        else
        {
            // Large boxes keep the parent's default layout and only move the distance line down
            // when racer boxes use enlarged fonts.
            if (type == BUTTON_TYPE_RACER)
            {
                if (config.fontScale > 1.0f)
                {
                    super.setDistTopMargin(resources.getDimensionPixelSize(R.dimen.scaled_distance_top_margin));
                }
            }
        }

        ViewConfiguration vc = ViewConfiguration.get(context);
        // The platform's touch slop in pixels, used as the tap-movement limit in onTouchEvent.
        mTouchSlop = vc.getScaledTouchSlop();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        boxWidth = w;
        boxHeight = h;
    }

    /**
     * Only racer boxes take text. An Integer bib is printed in decimal, and any other value is
     * cast to String. In a large box bib 42 with name "Ann" shows "42 Ann", and a null bib shows
     * the name alone. A small box shows only the bib.
     */
    public void setText(Object bibNbr, CharSequence name)
    {
        if (type == BUTTON_TYPE_RACER)
        {
            String text = "";
            if (bibNbr instanceof Integer)
            {
                int num = Integer.valueOf((Integer) bibNbr);
                text = String.format("%d", num);
            }
            else
            {
                text = (String)bibNbr;
            }

            String s;
    
            if (smallBox == false)
            {
                if (bibNbr != null)
                {
                    s = String.format("%s %s", text, name);
                    setText(s);
                }
                else
                {
                    setText(name);
                }
            }
            else
            {
                setText(text);
            }
        }
    }
    
    /**
     * A small box uses the distance line when expandedDistance is set, or when the race is both
     * multi-lap and timed per racer, and clears the status line. Otherwise it uses the status line
     * and clears the distance line. The && binds tighter than ||, so expandedDistance alone is
     * enough.
     */
    public void setStatus(CharSequence status, boolean expandedDistance)
    {
        if (type == BUTTON_TYPE_NOBIB)
        {
            return;
        }
        
        if (smallBox == false)
        {
            setStatus(status);
        }
        else if (expandedDistance || laps == true && time == true)
        {
            setDistText(status);
            setStatus("");
        }
        else
        {
            setStatus(status);
            setDistText("");
        }
    }
    
    @Override
    public void setTime(CharSequence time)
    {
        if (type == BUTTON_TYPE_NOBIB)
        {
            return;
        }
        
        if (smallBox == false)
        {
            super.setTime(time);
        }
        else
        {
            setStatus(time);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean handled = super.dispatchTouchEvent(event);
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            td = false;
            restoreBackgroundResource();
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            tapTime = System.currentTimeMillis();
            td = true;
            tdX = (int) event.getRawX();
            tdY = (int) event.getRawY();

            // Only boxes with a racer or no-bib boxes show the pressed background; empty racer
            // boxes and fillers give no feedback.
            if (racer != null || type == BUTTON_TYPE_NOBIB)
                setBackgroundResource(RacerBoxFragment.lapImages[5]);
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int deltaX = (int) event.getRawX();
            int deltaY = (int) event.getRawY();

            // Only allow slight movement of taps.
            if (Math.abs(deltaX - tdX) > mTouchSlop || Math.abs(deltaY - tdY) > mTouchSlop)
            {
                td = false;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (td == true)
            {
                // performClick runs the click listener first; if that listener sets ignoreTap, the
                // pressed background stays until something else repaints it.
                performClick();
                
                if (ignoreTap == false)
                    restoreBackgroundResource();
            }
            else
            {
                restoreBackgroundResource();
            }
            
            // Both flags are reset so the next gesture starts fresh.
            ignoreTap = false;
            td = false;
        }

        return true;
    }
    
    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    /**
     * Background choice: a no-bib box uses entry 7. A racer with a pending tap or an allowed
     * correction uses entry 6. A racer at lap 0 uses entry 5. Any other lap cycles through entries
     * 0 to 4. A racer box with no racer keeps its current background.
     */
    protected void restoreBackgroundResource()
    {
        if (type == BUTTON_TYPE_NOBIB)
        {
            setBackgroundResource(RacerBoxFragment.lapImages[7]);
        }
        else
        {
            if (racer != null)
            {
                if (racer.isTapPending() == true || racer.isCorrectionAllowed() == true)
                {
                    setBackgroundResource(RacerBoxFragment.lapImages[6]);
                }
                else
                {
                    int lapCount = racer.getCurrentLap();
    
                    if (lapCount == 0)
                    {
                        setBackgroundResource(RacerBoxFragment.lapImages[5]);
                    }
                    else
                    {
                        // Laps 1 to 5 map to entries 0 to 4 and then repeat; for example, lap 7
                        // gives (7-1)%5 = 1.
                        lapCount = ((lapCount - 1) % 5);
                        setBackgroundResource(RacerBoxFragment.lapImages[lapCount]);
                    }
                }
            }
        }
    }
    
    public int getBoxWidth()
    {
        return boxWidth;
    }
    
    public int getBoxHeight()
    {
        return boxHeight;
    }
    
    public Racer getRacer()
    {
        return racer;
    }

    /**
     * Refreshes the laps and time flags from the racer's race; a null racer clears both flags.
     */
    public void setRacer(Racer racer)
    {
        this.racer = racer;
        
        if (racer != null)
        {
            laps = racer.getRace().multiLap();
            time = !(racer.getRace().isMassStart() || racer.getRace().isSplitTime());
        }
        else
        {
            laps = false;
            time = false;
        }
    }
    
    public int getType()
    {
        return type;
    }
    
    /**
     * Only the no-bib type restyles the box, with centered white text and a label chosen by box
     * size; other types leave the current appearance unchanged.
     */
    public void setType(int type)
    {
        this.type = type;

        if (type == BUTTON_TYPE_NOBIB)
        {
            centerInParent();
            setTextColor(Color.WHITE);
            Resources res = getResources();
            
            if (smallBox == false)
                setText(res.getString(R.string.unknown_racer));
            else
                setText(res.getString(R.string.No_Bib));
        }
    }
    
    public int getSequence()
    {
        return sequence;
    }
    
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }
    
    public boolean isIgnoreTap()
    {
        return ignoreTap;
    }
    
    public void setIgnoreTap(boolean ignoreTap)
    {
        this.ignoreTap = ignoreTap;
    }
}
