/*
 * Runs a screen that reads RFID chips through an LLRPTagWriter and rewrites each chip's ID with a
 * new hex number, one or two chips per number. The writer calls tagDetected, writeCompleted and
 * statusChanged, and each hands its work to runOnUiThread, so the flags below change on the UI
 * thread. Most steps are chained through the reader's "Ready" status: the code calls
 * stopOperation, and when Ready arrives statusChanged starts the pending first write, the second
 * chip's write or a pending read. The button alpha set by updateWriteButtonState doubles as the
 * enabled flag that the click handlers test.
 */
package com.fenraro.webscorerforandroid;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenraro.llrplib.LLRPTagWriter;
import com.fenraro.llrplib.LLRPUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TagWriter extends BaseActivity implements LLRPTagWriter.TagWriterDelegate {

	/**
	 * Values for maxTagsPerId: how many chips receive the same new ID before it advances.
	 */
	private static final int SingleTagPerId = 1;
	private static final int DoubleTagsPerId = 2;
	
	/**
	 * Write quota used when the account is a promo or tag writing is not enabled; see the check in
	 * writeButtonClicked.
	 */
	private static final int MaxWritesAllowed = 5;
	
	private SoundPoolPlayer spp;
	
	private EditText currentTag;
	private EditText secondTag;
	private EditText newTag;
	private TextView readerStatus;
	private TextView status;
	private SegmentedRadioGroup writeMode;
	private Button readButton;
	private Button writeButton;
	
	/**
	 * Numeric value of the last new ID written; when it is above zero, detecting a fresh chip
	 * after the current ID is used up raises it by one.
	 */
	private int lastTag;
	private String newTagId;
	private boolean reading;
	private boolean writing;
	/**
	 * Set when a first-chip write must start on the reader's next Ready status, after a read is
	 * stopped or a write is retried.
	 */
	private boolean startWrite;
	/**
	 * Read to start on the next Ready; it is restored from saved state or set by onStop.
	 */
	private boolean startRead;
	/**
	 * Two-chip mode only: true once the first chip is written, so the next Ready writes the second
	 * chip.
	 */
	private boolean firstWriteCompleted;
	private int maxTagsPerId;
	/**
	 * Successful writes under the current new ID; reset to zero when the ID or the mode is changed
	 * by hand, so no auto-increment fires early.
	 */
	private int tagsPerId;
	/**
	 * Attempts left for the current write; error code 5 does not use one up.
	 */
	private int retriesLeft;
	
	private LLRPTagWriter tagWriter;
	
	/**
	 * Timer guarding the repeat write when both chip fields hold the same chip; null when idle.
	 */
	private Timer watchDog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tag_writer);
		
		navBar.setTitle(getString(R.string.Program_Chips_Title));
		navBar.setLeftButtonText(getString(R.string.Chip));
		navBar.hideRightButton(true);
		this.setGestureHandler();
		
		lastTag = 0;
		maxTagsPerId = SingleTagPerId;
		spp = FenraroApplication.getInstance().getSpp();
		readerStatus = (TextView)findViewById(R.id.reader_status);
		currentTag = (EditText)findViewById(R.id.current_tag);
		secondTag = (EditText)findViewById(R.id.second_tag);
		currentTag.setTextColor(getResources().getColor(R.color.black));
		secondTag.setTextColor(getResources().getColor(R.color.black));
		newTag = (EditText)findViewById(R.id.new_tag);
		status = (TextView)findViewById(R.id.status);
		readButton = (Button)findViewById(R.id.read_button);
		writeButton = (Button)findViewById(R.id.write_button);
		writeMode = (SegmentedRadioGroup)findViewById(R.id.radiogrp_writemode);
		
		// Tapping the right-hand drawable (index 2) clears the field. Any other tap resets
		// tagsPerId, so an ID typed by hand is not replaced on the next detected chip.
		newTag.setOnTouchListener((v, event) -> {
        	if (event.getAction() == MotionEvent.ACTION_UP) {
	        	if (event.getRawX() >= newTag.getRight() - newTag.getCompoundDrawables()[2].getBounds().width()) {
	        		newTag.setText("");
	        		updateWriteButtonState();
					return true;
	        	} else {
		            updateWriteButtonState();
		            tagsPerId = 0;
	        	}
	        }
	        return false;
    	});
    	
		newTag.setOnEditorActionListener((textView, id, keyEvent) -> {
			if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
				updateWriteButtonState();
			}
			return false;
		});
		
		newTag.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateWriteButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {	
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		readButton.setOnClickListener(view -> readButtonClicked());
		writeButton.setOnClickListener(view -> writeButtonClicked());

		// Switching modes restarts the per-ID count; choosing one chip also clears and hides the
		// second field.
		for (int i = 0, count = writeMode.getChildCount(); i < count; i++) {
			RadioButton rb = (RadioButton)writeMode.getChildAt(i);
			rb.setOnClickListener(view -> {
				boolean selected = ((RadioButton)view).isChecked();

				if (view.getId() == R.id.radio_onechip) {
					if (selected) {
						secondTag.setText("");
						secondTag.setVisibility(View.GONE);
						maxTagsPerId = SingleTagPerId;
						tagsPerId = 0;
					}
				} else if (view.getId() == R.id.radio_twochips) {
					if (selected) {
						maxTagsPerId = DoubleTagsPerId;
						tagsPerId = 0;
					}
				}
			});
		}

		// Only the flag is restored; the read begins when the reader next reports Ready.
		if (savedInstanceState != null) {
			startRead = savedInstanceState.getBoolean("reading", false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		tagsPerId = 0;
		currentTag.setText("");
		secondTag.setText("");
		writeMode.setSelectedSegment(maxTagsPerId <= SingleTagPerId ? 0 : 1);

		// Connects to the race's first reader address at its antenna power; the status stays red
		// until the writer reports Connected.
		Race race = theApp.getCurrentRace(true);
		if (race != null)
		{
			readerStatus.setTextColor(getResources().getColor(R.color.light_red));
            Race.IpAddress[] addrs = race.getReaderAddresses();
            if (addrs != null && addrs.length > 0) {
            	tagWriter = new LLRPTagWriter(this);
            	tagWriter.setPowerLevel(addrs[0].antennaPower);
            	tagWriter.start(addrs[0].address);
            	readerStatus.setText(getString(R.string.connecting_to_reader));
            } else {
            	readerStatus.setText(R.string.no_reader);
            }
        }
		
		updateWriteButtonState();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (tagWriter != null) {
			// Remembers an active read so it resumes after a restart. Clearing the delegate first
			// stops late callbacks, and callbacks already queued return early because tagWriter
			// becomes null.
			startRead = reading;
			
			Log.d("TW", "Stop");
			
			reading = false;
			writing = false;
			startWrite = false;
			firstWriteCompleted = false;

			tagWriter.setDelegate(null);
			tagWriter.stop();
			tagWriter = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  // Includes startRead so that a read still waiting for Ready survives recreation.
	  savedInstanceState.putBoolean("reading", startRead || reading);
	}
	
	@Override
	protected void confirmedClicked(long tag) {
		if (tag == 100) {
			new UrlNavigator(this).navigate(
					FenraroApplication.subscriptionUrl(), 
					theApp.getAccountName(), 
					theApp.getAccountPassword(), 
					getString(R.string.update_subscription),
					getString(R.string.write));
			
			FenraroApplication.getInstance().queryProFeatures();
		}
	}
	
	@Override
	protected void cancelConfirmClicked(long tag) {
		FenraroApplication.getInstance().queryProFeatures();
	}
	
	private void cancelWatchDog() {
		if (watchDog != null) {
			watchDog.cancel();
			watchDog = null;
		}
	}
	
	/**
	 * The timer identity check drops an expiry whose timer was cancelled or replaced before the
	 * posted runnable ran. If a write is still running at expiry, it is stopped and reported
	 * complete with no retry.
	 */
	private void startWatchDog(long timeout) {
		final Timer timer = new Timer();
		watchDog = timer;
		watchDog.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(() -> {
					if (watchDog != timer)
						return;
					Log.d("WD", "Watchdog expired");
					watchDog.cancel();
					watchDog = null;
					if (writing) {
						writing = false; // don't retry
						if (tagWriter != null)
							tagWriter.stopOperation();
						setOperationStatus(getString(R.string.write_completed), true);
					}
				});
			}
		}, timeout);
	}

	private void readButtonClicked() {
		// Alpha 255 means the reader is connected (see updateWriteButtonState); reading is refused
		// while a write runs.
		if (tagWriter != null && !writing && readButton.getBackground().getAlpha() >= 255) {
			
			if (!reading) {
				Log.d("TW", "Start read");
				
				reading = true;
				readButton.setText(R.string.stop);
				// A resumed read (startRead set) keeps the chips already shown.
				if (!startRead)
				{
					currentTag.setText("");
					secondTag.setText("");
					secondTag.setVisibility(View.GONE);
				}
				tagWriter.read();
		        setOperationStatus(getString(R.string.reading), false);
			} else {
				Log.d("TW", "Stop read");
				
		        reading = false;
		        readButton.setText(R.string.read);
		        tagWriter.stopOperation();
		        setOperationStatus("", false);
			}
	        updateWriteButtonState();
		}
	}
	
	private void writeButtonClicked() {
		if (tagWriter != null && writeButton.getBackground().getAlpha() >= 255) {
			// Parsed as (non-promo and writing enabled) or count below MaxWritesAllowed; for
			// example, a promo account with count 5 gets the limit dialog.
			if (!theApp.isPromo() && theApp.isTagWriteEnabled() || theApp.getTagWriteCount() < MaxWritesAllowed) {

				if (writing) {
					Log.d("TW", "Stop write");
					
					tagWriter.stopOperation();
					writing = false;
					setOperationStatus(getString(R.string.write_cancelled), false);
				} else {
					String tagId = currentTag.getText().toString();
					String currentNewTag = newTag.getText().toString();
					if (tagId.length() == 0 || !LLRPUtils.validHexString(tagId)) {
						if (tagId.length() == 0)
							setOperationStatus(getString(R.string.write_failed_empty), false);
						else
							setOperationStatus(getString(R.string.write_failed_tag), false);
						return;
					}
					if (currentNewTag.length() == 0 || !LLRPUtils.validHexString(currentNewTag)) {
						setOperationStatus(getString(R.string.write_failed_newtag), false);
						return;
					}
					// Pads or trims the new ID to the current chip's ID length: "42" against a
					// 24-character ID becomes 22 zeros and then 42, and the field shows the padded
					// form.
					newTagId = toEPCString(currentNewTag, tagId.length());
					newTag.setText(newTagId);
					lastTag = RaceUtils.tryParseInt(newTagId, lastTag);
					
					// With only one chip read in two-chip mode, that chip fills both fields and is
					// written twice, the second time under the watchdog.
					if (maxTagsPerId == DoubleTagsPerId && secondTag.getText().toString().length() == 0) {
						secondTag.setText(currentTag.getText().toString());
					}
					
					writing = true;
					// The counter is decremented before it is tested, so 3 allows three failed
					// attempts in all.
					retriesLeft = 3;
					firstWriteCompleted = false;
					
					// A running read must stop first; the write then starts in statusChanged when
					// Ready arrives with startWrite set.
					if (reading) {
						Log.d("TW", "Stop read before writing");
						
						startWrite = true;
						reading = false;
						readButton.setText(R.string.read);
						tagWriter.stopOperation();
					} else {
						Log.d("TW", "Start write");
						
						tagWriter.setTagToWrite(currentTag.getText().toString());
						tagWriter.write(newTagId);
					}
					setOperationStatus(getString(R.string.writing), false);
				}
			} else {
				showConfirmDialog(
						!theApp.isPromo()
							? String.format(getString(R.string.automated_write_limit_exceeded), MaxWritesAllowed)
							: String.format(getString(R.string.promo_write_limit_exceeded), MaxWritesAllowed),
						100,
						getString(R.string.go_fenraro_to_purchase),
						getString(R.string.close));
			}
		}
	}

	@Override
	public void tagDetected(String newTag) {
		runOnUiThread(() -> {
			if (reading && tagWriter != null) {
				if (maxTagsPerId <= SingleTagPerId) {
					modeOneTagDetect(newTag);
				} else {
					modeTwoTagDetect(newTag);
				}
			}
		});
	}
	
	private void modeOneTagDetect(String newTag) {
		String tag = currentTag.getText().toString();
		String newTagText = this.newTag.getText().toString();
		// A chip that differs from the shown one and does not already carry the new ID means more
		// than one chip is in range, so reading stops.
		if (tag.length() > 0 && !tag.equals(newTag) && !newTagText.equals(newTag)) {
			Log.d("TW", "Multiple chips detected");
			
			spp.beep();
			reading = false;
			readButton.setText(getString(R.string.read));
			tagWriter.stopOperation();
			showAlert(getString(R.string.multiple_chips_detected), true);
			currentTag.setText("");
		} else {
			spp.beep();
			currentTag.setText(newTag);
			// Advances the ID once it has been used maxTagsPerId times: lastTag 41 and tagsPerId 1
			// in one-chip mode give new ID 42. A chip already bearing the new ID does not trigger
			// this.
			if (lastTag > 0 && !newTagText.equals(newTag) && tagsPerId >= maxTagsPerId) {
				tagsPerId = 0;
				newTagText = Integer.toString(++lastTag);
				this.newTag.setText(newTagText);
			}
		}
		updateWriteButtonState();
	}
	
	private void modeTwoTagDetect(String newTag) {
		String currentTag = this.currentTag.getText().toString();
		String secondTag = this.secondTag.getText().toString();
		String newTagText = this.newTag.getText().toString();
		// A third chip that differs from both fields and from the new ID aborts the read and
		// clears both fields.
		if (currentTag.length() > 0 && !newTag.equals(currentTag) && secondTag.length() > 0 && !newTag.equals(secondTag) && !newTag.equals(newTagText)) {
			Log.d("TW", "More than two chips detected");
			
			reading = false;
			readButton.setText(getString(R.string.read));
			tagWriter.stopOperation();
			this.currentTag.setText("");
			this.secondTag.setText("");
			this.secondTag.setVisibility(View.GONE);
			this.setOperationStatus("", false);
			showAlert(getString(R.string.more_than_two), true);
		} else {
			// The first field is filled first and may advance the ID as in one-chip mode, and a
			// second distinct chip fills the second field. Repeat reads of chips already shown
			// only refresh the button state.
			if (currentTag.length() == 0) {
				spp.beep();
				this.currentTag.setText(newTag);
				if (lastTag > 0 && !newTag.equals(newTagText)) {
					if (tagsPerId >= maxTagsPerId) {
						tagsPerId = 0;
						newTagText = Integer.toString(++lastTag);
						this.newTag.setText(newTagText);
					}
				}
			} else if (!newTag.equals(currentTag) && secondTag.length() == 0) {
				spp.beep();
				this.secondTag.setText(newTag);
				this.secondTag.setVisibility(View.VISIBLE);
			}
		}
		updateWriteButtonState();
	}

	@Override
	public void writeCompleted(final String id, final int errorCode, final String message) {
		runOnUiThread(() -> {
			if (tagWriter == null) {
				return;
			}

			// Successful writes count toward the quota only when it applies; one-chip mode adds a
			// second beep 300 ms later.
			if (errorCode == 0) {
				tagsPerId++;
				if (theApp.isPromo() || !theApp.isTagWriteEnabled()) {
					theApp.setTagWriteCount(theApp.getTagWriteCount() + 1);
				}
				spp.beep();
				if (maxTagsPerId <= SingleTagPerId) {
					new Handler().postDelayed(() -> spp.beep(), 300);
				}
			} else {
				// Report the error, unless the reader gave no response. In that case, just try again.
				if (errorCode == 5) {
					// Retries after 1 s without using retriesLeft. startWrite restarts the first
					// chip unless two-chip mode has already finished it; in that case the Ready
					// branch rewrites the second chip.
					cancelWatchDog();
					new Handler().postDelayed(() -> {
						if (writing) {
							Log.d("TW", "Retrying write after 'no response'");
							if (maxTagsPerId <= SingleTagPerId || !firstWriteCompleted) {
								startWrite = true;
							}
							tagWriter.stopOperation();
						}
					}, 1000);
					return;
				}
				
				spp.playLongBeep();
				setOperationStatus(message, false);
			}
			
			// Other errors retry until retriesLeft reaches zero. After the first chip is done, the
			// watchdog is cancelled and the Ready branch rewrites the second chip; otherwise
			// startWrite restarts the first.
			if (errorCode != 0 && --retriesLeft > 0) {
				Log.d("TW", String.format("Write failed %s, retrying (%d)", message, retriesLeft));
				
				if (firstWriteCompleted)
					cancelWatchDog();
				else
					startWrite = true;
					
				tagWriter.stopOperation();
				setOperationStatus(message + ", " + getString(R.string.retrying), false);
				return;
			}
			
			Log.d("TW", String.format("Write %s", errorCode == 0 ? "completed" : "failed"));
			
			startWrite = false;
			if (errorCode == 0) {
				// Stopping the operation brings the reader back to Ready, which drives the next
				// step in statusChanged.
				tagWriter.stopOperation();
				// After the first of two writes, the method returns with writing still true, so
				// Ready writes the second chip with the same newTagId. If both fields hold the
				// same chip, success is already shown here.
				if (maxTagsPerId == DoubleTagsPerId && !firstWriteCompleted) {
					String tag = currentTag.getText().toString();
					String tag2 = secondTag.getText().toString();
					if (tagWriter.getTagToWrite().equals(tag) && tag2.length() > 0) {
						Log.d("TW", String.format("First write %s completed", tagWriter.getTagToWrite()));
						firstWriteCompleted = true;
						if (tag2.equals(tag))
							setOperationStatus(getString(R.string.write_completed), true);
						return;
					}
				} else if (firstWriteCompleted) {
					Log.d("TW", String.format("Second write %s completed", tagWriter.getTagToWrite()));
					cancelWatchDog();
				}

				// Clearing both fields makes the next read start a new chip or pair.
				writing = false;
				setOperationStatus(message!= null ? message : getString(R.string.write_completed), message == null);
				currentTag.setText("");
				secondTag.setText("");
				updateWriteButtonState();
			} else {
				writing = false;
				setOperationStatus(message != null ? message : getString(R.string.write_completed), message == null);
			}
		});
	}

	@Override
	public void statusChanged(final String newStatus) {
		runOnUiThread(() -> {
			if (tagWriter == null) {
				return;
			}

			// Ready is handled in priority order: a pending first write, then the second chip of a
			// pair, then a pending read.
			if (newStatus.equals("Ready")) {
				String tag = currentTag.getText().toString();
				String tag2 = secondTag.getText().toString();
				if (startWrite) {
					Log.d("TW", String.format("Starting write %s", tag));
					if (tagWriter.getLastTag() == null)
						tagWriter.setLastTag(tag);
					String currentNewTag = newTag.getText().toString();
					// The new ID is padded again to the chip's ID length, because the field may
					// have changed, for example by auto-increment to an unpadded number.
					String toWrite = toEPCString(currentNewTag, tag.length());
					newTag.setText(toWrite);
					lastTag = RaceUtils.tryParseInt(toWrite, lastTag);
					tagWriter.setTagToWrite(tag);
					tagWriter.write(toWrite);
				} else if (maxTagsPerId == DoubleTagsPerId && writing) {
					if (tag.equals(tag2))
						startWatchDog(2000);
					Log.d("TW", String.format("Writing second tag %s", tag2));
					tagWriter.setTagToWrite(tag2);
					tagWriter.write(newTagId);
				} else if (startRead) {
					Log.d("TW", "Ready, start reading");
					readButtonClicked();
					startRead = false;
				}
			} else if (newStatus.equals("Disconnected")) {
				reading = false;
				writing = false;
				startWrite = false;
				firstWriteCompleted = false;
				startRead = false;
				cancelWatchDog();
				readButton.setText(R.string.read);
				readerStatus.setTextColor(getResources().getColor(R.color.light_red));
				readerStatus.setText(newStatus);
			} else if (newStatus.equals("Connected")) {
				readerStatus.setTextColor(getResources().getColor(R.color.green));
				readerStatus.setText(newStatus);
			} else {
				setOperationStatus(newStatus, false);
			}

			updateWriteButtonState();
		});
	}
	
	private void updateWriteButtonState() {
		// Alpha 255 marks a control as enabled and 76 as dimmed. Writing also needs a current chip
		// and a new ID, and the new-ID field is editable only while connected.
		readButton.getBackground().setAlpha(tagWriter != null && tagWriter.isConnected() ? 255 : 76);
		if (tagWriter != null && tagWriter.isConnected() && !TextUtils.isEmpty(currentTag.getText().toString()) && !TextUtils.isEmpty(newTag.getText().toString())) { 
			writeButton.getBackground().setAlpha(255);
		} else {
			writeButton.getBackground().setAlpha(76);
		}
		newTag.setEnabled(readButton.getBackground().getAlpha() == 255);
	}
	
	private void setOperationStatus(String message, boolean success) {
		if (success) {
			status.setTextColor(getResources().getColor(R.color.green));
			status.setTypeface(null, Typeface.BOLD);
		} else {
			status.setTextColor(getResources().getColor(R.color.black));
			status.setTypeface(null, Typeface.NORMAL);
		}
		status.setText(message);
	}
	
	/**
	 * Left-pads with zeros to 24 hex characters, a 96-bit EPC, and keeps only the rightmost 24 if
	 * the input is longer.
	 */
	private String toEPCString(String hex) 
	{
		StringBuilder hexString = new StringBuilder(hex);
		while (hexString.length() < 24)
			hexString.insert(0, "0");
		String epc = hexString.toString();
		// Keep the last 24 characters
		if (epc.length() > 24)
			epc = epc.substring(epc.length() - 24);
		return epc;
	}
	
	/**
	 * Same as above for any length: "7" with length 4 gives "0007", and "123456" gives "3456".
	 */
	private String toEPCString(String hex, int requiredLength) 
	{
		StringBuilder hexString = new StringBuilder(hex);
		while (hexString.length() < requiredLength)
			hexString.insert(0, "0");
		String epc = hexString.toString();
		// Keep the last requiredLength characters
		if (epc.length() > requiredLength)
			epc = epc.substring(epc.length() - requiredLength);
		return epc;
	}
}
