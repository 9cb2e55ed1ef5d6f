package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class RacerBoxFragment extends Fragment implements View.OnClickListener,
		DialogInterface.OnClickListener, InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener,
		TimeEditor.TimeEditorListener, SplitManager.SplitManagerListener
{
    private RaceTimer raceTimer;
    private Race race;
    private FenraroApplication theApp;
    private boolean restarting;
    private ListView fastTapView;
    private InputMethod numPad;
    private boolean numPadVisible;
    private int numPadFocus;
    private int tapMode;
    private int selectedRow;
    private String tapTimePending;
    private String finish;
    private String start;
    private String started;
    private String enterBib;
    private String scanBib;
    private RaceFinish raceFinish;
    private String selectBib;
    private String selectRacer;
    private int ftMargin2;
    private int ftMargin5;
    
    
	public class TapListAdapter extends ListViewAdapter
	{
		@Override
		public void dataSetChanged()
		{
			// Holds the timer's lock so the list refresh cannot interleave with other code that
			// holds the same lock while changing the taps.
			synchronized (raceTimer.synchObject)
			{
				super.dataSetChanged();
			}
		}
		
		// Refreshes a single visible row in place, without rebuilding the list
		public void updateView(int position)
		{
			// getChildAt counts only the visible children, so the adapter position is shifted by
			// the first visible position. A row that is off screen gives null and is skipped;
			// getView draws it when it scrolls in.
			View theView = fastTapView.getChildAt(position - fastTapView.getFirstVisiblePosition());
			if (theView == null) return;
			
			Tap tap = (Tap)getItem(position);
			if (tap == null) return;
			
			Racer racer = tap.getRacer();
			// The Holder tag is set in getView, so this relies on the row having been built there.
			// Unlike getView, nothing is reset here; fields are only overwritten.
			Holder holder = (Holder)theView.getTag();
			FastTapOnClickListener fastTapOnClickListener = new FastTapOnClickListener(tap);
			
			if (race.useBibs())
			{
				if (racer != null)
				{
					holder.bibView.setText(racer.bibToString());
				}
				else
				{
					holder.bibView.setText("-");
				}
				
				// The row holding the number pad focus, or a tap with an incomplete bib, shows the
				// edit buffer on gray instead of the clickable bib.
				if (!tap.isBibIncomplete() && position != numPadFocus)
				{
					if (racer == null && !tap.isUnknown())
					{
						holder.bibView.setOnClickListener(fastTapOnClickListener);
					}
					else
					{
						holder.bibView.setBackgroundResource(R.drawable.fasttapyellow32);
						holder.bibView.setOnClickListener(fastTapOnClickListener);
					}
				}
				else
				{
					holder.bibView.setBackgroundResource(R.drawable.fasttapgray32);
					holder.bibView.setText(tap.getEditBuffer());
				}
				
				holder.bibView.setPadding(ftMargin2, 0, ftMargin2, 0);
			}
			
			if (racer != null)
			{
				if (numPadVisible && position == numPadFocus)
				{
					holder.nameView.setText(numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
				}
				else
				{
					holder.nameView.setText(racer.getResultName());
				}
				
				if (race.multiDistance() && holder.distanceView != null)
				{
					holder.distanceView.setText(racer.getDistance().getName());
				}
				if (race.multiCategory() && racer.getCategory() != null && holder.categoryView != null)
				{
					holder.categoryView.setText(racer.getCategory().getName());
				}
				
				holder.rowImage.setOnClickListener(fastTapOnClickListener);
			}
			else
			{
				if (!tap.isUnknown())
				{
					holder.rowImage.setVisibility(View.INVISIBLE);
					if (race.useStartGate() && tap.getChannel() == PhotoCellTimer.PhotoCellChannel.Start)
					{
						holder.nameView.setText(String.format("(%s)", start));
					}
					else
					{
						holder.nameView.setText("-");
					}
				}
				else
				{
					holder.nameView.setText("");
					holder.rowImage.setOnClickListener(fastTapOnClickListener);
				}
				
				// && binds tighter than ||. In mode 2 the prompt goes on the selected row; in any
				// other mode it goes on the first unassigned tap, if that tap is known.
				if (tapMode == 2 && position == selectedRow ||
						tapMode != 2 && !tap.isUnknown() &&
						raceTimer.getFirstUnassignedTap() == tap)
				{
					if (numPadVisible)
					{
						holder.nameView.setText(numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
					}
					else
					{
						holder.nameView.setText(race.useBibs() ? selectBib : selectRacer);
					}
				}
			}
		}
		
		@Override
		public long getItemId(int position)
		{
			// The id is the position, so ids shift whenever taps are inserted or removed.
			return position;
		}
	
		@Override
		public int getCount() 
		{
			// While restarting, the list reports no rows, whatever taps the timer still holds.
			if (restarting) return 0;
			
			return raceTimer.getTapCount();
		}
	
		@Override
		public Object getItem(int position) 
		{
			synchronized (raceTimer.synchObject)
			{
				return raceTimer.getTapAt(position);
			}
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View theView;
			Holder holder;
			
			// The tap is fetched before the view is prepared. A null tap still returns a recycled
			// row whose fields were cleared below.
			Tap tap = (Tap)getItem(position);
			
			if (convertView == null)
			{
				holder = new Holder();
				theView = raceFinish.getLayoutInflater().inflate(R.layout.fasttaprow, parent, false);
	
				holder.seqView = (TextView)theView.findViewById(R.id.sequence);
				holder.bibView = (TextView)theView.findViewById(R.id.bib);
				holder.nameView = (TextView)theView.findViewById(R.id.name);
				holder.distanceView = (TextView)theView.findViewById(R.id.distance);
				if (holder.distanceView != null)
				{
					if (!race.multiDistance()) holder.distanceView.setVisibility(View.GONE); 
				}
				
				holder.categoryView = (TextView)theView.findViewById(R.id.category);
				if (holder.categoryView != null)
				{
					if (!race.multiCategory()) holder.categoryView.setVisibility(View.GONE); 
				}
				
				holder.lapView = (TextView)theView.findViewById(R.id.lap);
				if (holder.lapView != null)
				{
					// The lap column is hidden only if there are no laps, no chip start and no
					// individual start, and there is either nothing to show or a separate distance
					// column. Otherwise it can carry distance or category (see below).
					if (!race.multiLap() && !race.hasChipStart() && !race.isIndividualStart() &&
							(!race.multiDistance() && !race.multiCategory() || holder.distanceView!= null) ) holder.lapView.setVisibility(View.GONE);
				}
				
				holder.timeView = (TextView)theView.findViewById(R.id.time);
				holder.rowImage = (ImageView)theView.findViewById(R.id.rowimage);
	
				theView.setTag(holder);
			}
			else
			{
				theView = convertView;
				holder = (Holder)theView.getTag();
				
				// Reset saved holder values before recycling...
				holder.seqView.setBackgroundResource(0);
				holder.bibView.setText("");
				holder.bibView.setBackgroundResource(0);
				if (holder.distanceView != null) holder.distanceView.setText("");
				if (holder.categoryView != null) holder.categoryView.setText("");
				holder.timeView.setText("");
				holder.timeView.setBackgroundResource(0);
				holder.rowImage.setVisibility(View.VISIBLE);//default
				
				holder.seqView.setOnClickListener(null);
				holder.bibView.setOnClickListener(null);
				holder.rowImage.setOnClickListener(null);
			}
	        
			if (tap == null) return theView;
			
			Racer racer = tap.getRacer();
			
			// Set the values...
			if (tap.getSequenceNumber() > 0)
			{
				holder.seqView.setText(Integer.toString(tap.getSequenceNumber()));
			}
			else
			{
				holder.seqView.setText("-");
			}

            // Tap is "last detection/clock" or last of racer's taps...
			boolean isLastDetected; 
			if (racer == null)
			{
	            // With no racer, the row counts as last detected only when the timer reports it as
	            // the last detection. With a racer, it counts only when it is that racer's last
	            // tap and the racer has not failed. Only such rows get a highlighted, clickable
	            // sequence cell.
	            isLastDetected = raceTimer.isLastDetect(tap);
			}
            else if (!racer.failed() && raceTimer.isLastTap(racer, tap))
            {
            	isLastDetected = true;
            }
            else
            {
            	isLastDetected = false;
            }
			
			FastTapOnClickListener fastTapOnClickListener = new FastTapOnClickListener(tap);

			if (isLastDetected)
        	{
        		holder.seqView.setBackgroundResource(R.drawable.fasttapyellow32);
        		holder.seqView.setPadding(ftMargin2, 0, ftMargin2, 0);
        		holder.seqView.setOnClickListener(fastTapOnClickListener);
        	}
 
        	if (race.useBibs())
        	{
				if (racer != null && racer.hasBib())
				{
					holder.bibView.setText(racer.bibToString(tap.getLapNumber()));
				}
				else if	(racer == null && race.useBibs() &&
						(race.usePhoneScanner() || race.getRole() == Race.DeviceRole.Server) &&
						!TextUtils.isEmpty(tap.getRfidTag()))
				{
					// Leading zeros are stripped for display, e.g. "000123" shows as "123".
					String tagId = tap.getRfidTag().replaceFirst("^0*", "");
					holder.bibView.setText(tagId);
				}
				else 
				{
					holder.bibView.setText("-");
				}
				
				if (isLastDetected && race.useBibs())
				{
					if (!tap.isBibIncomplete() &&
							(position != numPadFocus || tapMode == 7))
					{
	        			// A lap-0 tap in a chip-start race without individual start shows its bib
	        			// plain and not clickable.
	        			if (race.hasChipStart() && !race.isIndividualStart() && tap.getLapNumber() == 0)
						{
	        				holder.bibView.setBackgroundResource(0);
						}
	        			else if (racer == null && !tap.isUnknown())
						{
							holder.bibView.setOnClickListener(fastTapOnClickListener);
						}
						else
						{    		
							holder.bibView.setBackgroundResource(R.drawable.fasttapyellow32);
 							holder.bibView.setOnClickListener(fastTapOnClickListener);
						}
					}
					else
					{
						// Incomplete bib or bib being entered on this row: show the edit buffer
						holder.bibView.setText(tap.getEditBuffer());
						holder.bibView.setBackgroundResource(R.drawable.fasttapgray32);
					}
					
					holder.bibView.setPadding(ftMargin2, 0, ftMargin2, 0);
				}
      	  	}
        	
			// A racer's name is shown only when a start list is used or the tap has a positive
			// time.
			if (racer != null && (race.useStartList() || tap.getTapTime() > 0))
			{
				try
				{
					holder.rowImage.setOnClickListener(fastTapOnClickListener);

					// The row with the number pad focus shows the entry prompt
					if (numPadVisible && position == numPadFocus && tapMode != 7)
					{
	        			holder.nameView.setText(numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
					}
					else
					{
						holder.nameView.setText(racer.getResultName());
					}

					// With no lap column in the layout, the lap is appended to the name, e.g.
					// "Name (2)".
					if (holder.lapView == null && racer.getDistance().getLapCount() > 1 && tap.getLapNumber() > 0)
					{
						holder.nameView.setText(String.format("%s (%d)", holder.nameView.getText().toString(), tap.getLapNumber()));
					}
	
					if (race.multiDistance() && !racer.isUnknownRacer() && holder.distanceView != null)
					{
						holder.distanceView.setText(racer.getDistance().getName());
					}
					if (race.multiCategory() && racer.getCategory() != null && holder.categoryView != null)
					{
						holder.categoryView.setText(racer.getCategory().getName());
					}
				}
				catch (Exception e)
				{
					Log.d("TapListAdapter", String.format("Exception:%s", e.getMessage()));
				}
			}
			else
        	{
        		if (!tap.isUnknown())
    			{
    				holder.rowImage.setVisibility(View.INVISIBLE);
    				if (race.useStartGate() && tap.getChannel() == PhotoCellTimer.PhotoCellChannel.Start)
    				{
    					holder.nameView.setText(String.format("(%s)", start));
    				}
    				else
    				{
    					holder.nameView.setText("-");
    				}
    			}
    			else
    			{
    				// unknown...
    				holder.nameView.setText("");
					if ((race.chipTiming() || race.useScanner()) && !TextUtils.isEmpty(tap.getRfidTag()))
					{
						// Show the RFID tag of the unknown racer...
						if (race.chipTiming())
						{
							holder.nameView.setText(getResources().getString(R.string.chipid) + " " + tap.getRfidTag());
							if (holder.lapView == null && race.multiLap() && tap.getLapNumber() > 0)
							{
								holder.nameView.setText(String.format("%s (%d)", holder.nameView.getText().toString(), tap.getLapNumber()));
							}
						}
						else if (race.useBibs() && race.usePhoneScanner())
						{
							// Do not show, because it already shows in the bib column... 
							holder.nameView.setText("");
						}
						else
						{
							holder.nameView.setText(tap.getRfidTag());
						}
					}
    				holder.rowImage.setOnClickListener(fastTapOnClickListener);
    			}
        		
				if (tapMode == 2 && position == selectedRow ||
						tapMode != 2 && !tap.isUnknown() &&
						raceTimer.getFirstUnassignedTap() == tap)
				{
					String prompt;
					if (numPadVisible)
					{
						prompt = numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib;
					}
					else
					{
						prompt = race.useBibs() ? selectBib : selectRacer;
					}
					
					if (race.useFinishPhotoCell() && race.useStartGate() && tap.getChannel() == PhotoCellTimer.PhotoCellChannel.Start)
					{
						holder.nameView.setText(String.format("%s (%s)", prompt, start));
					}
					else
					{
						holder.nameView.setText(prompt);
					}

					if (!numPadVisible) holder.bibView.setBackgroundResource(0);
				}
        	}
			
			// Time field...
			if (tap.getTapTime() <= 0 && (tap.getLapNumber() != 0 ||
					!race.hasChipStart() && tap.getBibTime() != 0 && (racer == null || !racer.started())))
			{
				if (racer != null && racer.failed())
        		{
					holder.timeView.setText(racer.formatState());
					setTimeFieldBackground(holder.timeView, fastTapOnClickListener);
        		}
				else
            	{
            		holder.timeView.setText(tapTimePending);
            	}
            }
            else
        	{
        		// A failed racer's state replaces the time only outside time-limited races. It
        		// also requires finish timing mode, a tap on the racer's previous lap, or no start
        		// list.
        		if (racer != null && racer.failed() &&
        				!race.timeLimited() &&
        				(race.isAtFinishTimingMode() || tap.getLapNumber() == racer.previousLap() || !race.useStartList()))
        		{
        			holder.timeView.setText(racer.formatState());
        		}
        		else
        		{
            		holder.timeView.setText(Racer.formatTimeEx(tap.getTapTime(), race.getAccuracy()));
        		}
        		
        		setTimeFieldBackground(holder.timeView, fastTapOnClickListener);
            }
        		
			// The lap column is filled only for Pro. Otherwise it is blanked.
			if (theApp.isPro() && holder.lapView != null)
			{
				// Lap column: start/finish/lap number, or distance/category for single-lap races
				try
				{
					if (race.multiLap() || race.hasChipStart() || race.isIndividualStart())
					{
						// In individual-start races, a tap with an incomplete bib or no racer
						// leaves the lap cell empty.
						if (race.isIndividualStart() && (tap.isBibIncomplete() || tap.getRacer() == null))
						{
							holder.lapView.setText("");
						}
						else if (tap.getLapNumber() == 0)
						{
							holder.lapView.setText(start);
						}
						else
						{
							if (!race.multiLap()) {
								holder.lapView.setText(finish);
							} else {
								holder.lapView.setText(Integer.toString(tap.getLapNumber()));
							}
						}
					}
					else
					{
						// The lap column is reused for distance, or else category, only when the
						// layout has no distance column.
						if (racer != null && holder.distanceView == null)
						{
							if (race.multiDistance())
							{
								holder.lapView.setText(racer.getDistance().getName());
							}
							else if (race.multiCategory())
							{
								holder.lapView.setText(racer.getCategory()!= null ? racer.getCategory().getName() : "");
							}
						}
						else
						{
							holder.lapView.setText("");
						}
					}
				}
				catch (Exception e)
				{
					Log.d("TapListAdapter", String.format("Exception:%s", e.getMessage()));
					holder.lapView.setText("");
				}
			}
			else if (holder.lapView != null)
			{
				holder.lapView.setText("");
			}

			return theView;
		}

		private void setTimeFieldBackground(TextView timeView, FastTapOnClickListener fastTapOnClickListener)
		{
			timeView.setBackgroundResource(R.drawable.fasttapyellow32);
			timeView.setPadding(ftMargin5, ftMargin2, ftMargin5, 0);
			timeView.setOnClickListener(fastTapOnClickListener);
		}

		private class Holder
		{
	        public TextView seqView;
			public TextView bibView;
			public TextView nameView;
			public TextView categoryView;
			public TextView timeView;
			public TextView distanceView;
			public TextView lapView;
			public ImageView rowImage;
		}
	}
}
