/*
 * Prepares the current race for posting to the web: the user can rename it, edit its notes, attach
 * a photo from the gallery or camera, and set pace options, then start the upload. onCreate reads
 * the intent extras, loads the race and wires the nav bar buttons into two edit modes: notes (the
 * edit flag) and race name (the editName flag). Chosen or captured images come back through
 * onActivityResult, which downscales them, stores the path on the race and refreshes the
 * thumbnail. postRace sends the user to sign in first if needed, then asyncPost starts a PostRace
 * task. A receiver registered in onStart, listening for the action named after PostRace, opens
 * PostCompleted when the post ends; the posting flag blocks duplicate posts until then.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Also serves as the pace fragment's listener, so pace changes can re-check whether posting is
 * allowed.
 */
public class PostToWeb extends BaseActivity
        implements PaceSettingsFragment.PaceSettingsListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult only acts on this
     * code.
     */
    static final private int REQUEST_CAMERA = 1;

    private ViewGroup raceHeader;
    private ViewGroup editHeader;
    private TextView raceName;
    private TextView raceDate;
    private ImageViewEx editButton;
    private Button postRace;
    private Button choosePhoto;
    private Button openCamera;
    private ImageView thumbnail;
    private Button delButton;
    private EditText raceNotes;
    /**
     * Notes text as last committed; it survives activity recreation through onSaveInstanceState
     * and is the only copy of the notes when posting a clone.
     */
    private String description;
    private Uri fileUri;
    private int archived;
    private Race race;
    private int privacy;
    /**
     * True while the notes field has focus in edit mode; the nav buttons then act as Cancel/Done
     * for the notes.
     */
    private boolean edit;
    /**
     * Set by the Cancel button just before focus is dropped, so toggleFocus or toggleEdit discards
     * the typed text instead of saving it.
     */
    private boolean cancelled;
    private boolean seriesSelection;
    private boolean selfTimed;
    private int seriesId;
    /**
     * True while the race-name editor replaces the race header.
     */
    private boolean editName;
    private EditText editRaceName;
    private View.OnTouchListener onTouch;
    private boolean postResults;
    /**
     * Guards against starting a second post while one is pending; it is cleared by the result
     * receiver, by onStop and by a cancelled sign-in.
     */
    private boolean posting;
    /**
     * When a race is posted as a start list, a template copy is posted instead, and notes edits
     * stay in memory rather than being written to the race.
     */
    private boolean useClone;
    private RaceHeader.ObjectType postAs;
    private PostRaceBroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posttoweb);
        Intent intent = getIntent();
        archived = intent.getIntExtra("Archive", 0);
        privacy = intent.getIntExtra("Privacy", 0);
        postAs = RaceHeader.ObjectType.fromInteger(intent.getIntExtra("PostAs", RaceHeader.ObjectType.Race.toInteger()));
        seriesSelection = intent.getBooleanExtra("SeriesSelection", false);
        seriesId = intent.getIntExtra("SeriesId", 0);
        selfTimed = intent.getBooleanExtra("SelfTimed", false);
        postResults = intent.getBooleanExtra("PostResults", false);

        // Without a current race there is nothing to post, so the screen closes at once.
        race = theApp.getCurrentRace(true);
        if (race == null) {
            stopActivity();
            return;
        }
        useClone = race.isRace() && postAs == RaceHeader.ObjectType.Startlist;
        // A fresh start loads the race's stored notes, or an empty text for a clone; a recreated
        // activity restores whatever was typed before.
        if (savedInstanceState == null)
            description = useClone ? "" : race.getDescription();
        else {
            description = savedInstanceState.getString("Description", "");
            fileUri = savedInstanceState.getParcelable("FileUri");
        }
        // Applies the Privacy extra before isPrivate is read further down for the status text.
        race.setPrivate(privacy != 0);
        Resources resources = getResources();
        if (archived == 0) {
            ((SpinnerNavBar) navBar).setHomeActivity(RaceFinish.class);
            ((SpinnerNavBar) navBar).setGoToMainActivity(archived == 0 && !race.isRaceActive());
        }
        ((SpinnerNavBar) navBar).setTitleMenu(this, activity -> {
            if (edit)
                raceNotes.clearFocus();
            else if (editName) {
                if (keyboardVisible)
                    hideKeyboard();
                else
                    toggleEdit();
            }
        });
        // The left button is labelled for self-timed image posting, for series selection, or as a
        // plain post.
        if (selfTimed && !postResults)
            navBar.setLeftButtonText(resources.getString(R.string.self_time));
        else if (!seriesSelection)
            navBar.setLeftButtonText(resources.getString(R.string.post));
        else
            navBar.setLeftButtonText(resources.getString(R.string.series));
        navBar.hideRightButton(true, resources.getString(R.string.done));
        // The right button is hidden until an edit mode shows it as Done. Marking the edit as not
        // cancelled before dropping focus makes toggleFocus save the notes.
        setRightButtonOnClickListener(view -> {
            if (edit) {
                cancelled = false;
                raceNotes.clearFocus();
            }
            return false;
        });
        // In either edit mode the left button acts as Cancel and returns false. Outside them it
        // returns true, which is the only path that does so.
        setLeftButtonOnClickListener(view -> {
            if (edit) {
                cancelled = true;
                raceNotes.clearFocus();
            } else if (editName) {
                cancelled = true;
                if (keyboardVisible)
                    hideKeyboard();
                else
                    toggleEdit();
            } else
                return true;
            return false;
        });
        setGestureHandler();

        if (selfTimed && !postResults) {
            navBar.setTitle(resources.getString(R.string.post_image));
            setStatusText(resources.getString(R.string.postrace_with_photo));
        } else {
            navBar.setTitle(resources.getString(R.string.post_to_web));
            if (race.isPrivate())
                setStatusText(resources.getString(R.string.private_post));
        }
        if (theApp.isProTimer())
            addToolbarHelpAndSettings();

        raceHeader = findViewById(R.id.raceheader);
        editHeader = findViewById(R.id.editheader);
        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());
        raceDate = findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));
        editButton = findViewById(R.id.edit);
        // Name editing is offered only for races that are not self-timed and that record the last
        // lap.
        if (race.isSelfTimed() || !race.recordLastLap())
            editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(view -> {
            if (!edit) {
                cancelled = false;
                toggleEdit();
            }
        });
        editRaceName = findViewById(R.id.editracename);
        // Tapping the right-hand compound drawable (index 2) of the focused name field clears it.
        // For example, with getRight() at 600 and a 48-pixel drawable, a release at raw X 552 or
        // more counts as a tap on the clear icon.
        editRaceName.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && editRaceName.hasFocus()) {
                Drawable[] drawables = editRaceName.getCompoundDrawables();
                if (drawables.length > 2 && drawables[2] != null &&
                        event.getRawX() >= editRaceName.getRight() - drawables[2].getBounds().width()) {
                    editRaceName.setText("");
                    return true;
                }
            }
            return false;
        });
        // With a hardware keyboard no keyboard-hidden event arrives, so Enter/Done ends the name
        // edit here instead.
        if (RaceUtils.hasHardwareKeyboard())
            editRaceName.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (!editName)
                        return false;
                    toggleEdit();
                    return true;
                }
                return false;
            });

        // Shared press feedback: the background is lightened on touch down and restored on
        // release. It returns false so the button's click listener still fires.
        onTouch = (view, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                view.getBackground().setColorFilter(Color.argb(255, 155, 155, 155), PorterDuff.Mode.LIGHTEN);
                return false;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP)
                view.getBackground().setColorFilter(null);
            return false;
        };

        choosePhoto = findViewById(R.id.choose_photo);
        choosePhoto.setOnTouchListener(onTouch);
        choosePhoto.setOnClickListener(btn -> choosePhoto());

        openCamera = findViewById(R.id.open_camera);
        openCamera.setOnTouchListener(onTouch);
        openCamera.setOnClickListener(btn -> {
            // The camera is opened only once CAMERA permission is held; otherwise the permission
            // result callback opens it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
            else
                openCamera();
        });
        // The capture file needs writable storage, so the camera button is hidden without it.
        if (!FileUtils.isExternalStorageWriteable(this))
            openCamera.setVisibility(View.INVISIBLE);

        thumbnail = findViewById(R.id.thumbnail);
        // The stored image is decoded at the thumbnail's layout size, so a large photo is never
        // loaded in full just for preview.
        if (race.getImage() != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            Bitmap bitmap = decodeSampledBitmapFromFile(race.getImage(), layoutParams.width, layoutParams.height);
            thumbnail.setImageBitmap(bitmap);
        }

        delButton = findViewById(R.id.delete);
        delButton.setOnTouchListener(onTouch);
        delButton.setOnClickListener(btn -> deleteImage());
        if (race.getImage() == null)
            delButton.setVisibility(View.GONE);

        raceNotes = findViewById(R.id.racenotes);
        raceNotes.setText(description);
        // Done or an unspecified action commits the notes. Returning false leaves the default
        // editor handling in place.
        raceNotes.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
                saveDescription(view.getText().toString());
            return false;
        });
        // Notes edit mode is entered and left purely through focus changes; see toggleFocus.
        raceNotes.setOnFocusChangeListener(this::toggleFocus);

        postRace = findViewById(R.id.post_button);
        // Templates and start-list posts get the start list label on the post button.
        if (race.isTemplate() ||postAs == RaceHeader.ObjectType.Startlist)
            postRace.setText(resources.getString(R.string.post_startlist_to_web));
        postRace.setOnClickListener(btn -> {
            // Commits notes that are still being typed, so the post carries the current text.
            if (raceNotes.hasFocus()) {
                saveDescription(raceNotes.getText().toString());
                raceNotes.clearFocus();
            }
            postRace();
        });
        // Shows the pace settings fragment or removes it, depending on the race and licence.
        showRemoveFragment(race);
        if (selfTimed) {
            ((TextView) findViewById(R.id.notelabel)).setVisibility(View.GONE);
            raceNotes.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A resume stack kept by the app is cleared each time this screen starts.
        if (theApp.canResume())
            theApp.clearResumeStack();
        // Posting a paced race needs a length on every distance. The same check runs in onResume
        // and whenever pace settings change.
        postRace.setEnabled(!race.pace() || race.allDistancesHaveLength());
        // Registered as not exported, so only broadcasts from inside the app reach it. It is
        // paired with the unregister in onStop.
        broadcastReceiver = new PostRaceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(PostRace.class.getName());
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        postRace.setEnabled(!race.pace() || race.allDistancesHaveLength());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once unregistered, a post that finishes while stopped is not reported here. Clearing
        // posting lets the user post again after returning.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        posting = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the typed notes and the pending camera file across recreation; onCreate reads both
        // back.
        savedInstanceState.putString("Description", description);
        if (fileUri != null)
            savedInstanceState.putParcelable("FileUri", fileUri);
    }

    private void hideKeyboard() {
        // Uses the name field's token, since that is the field the keyboard was shown for.
        InputMethodManager imm = (InputMethodManager) editRaceName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editRaceName.getWindowToken(), 0);
    }

    /**
     * Flips name editing on or off; editName is inverted only at the end, so each branch sees the
     * old state.
     */
    private void toggleEdit() {
        if (!editName) {
            // Saves the current nav buttons so popButtons can restore them when the edit ends.
            navBar.pushButtons();
            navBar.createLeftCancelButton();
            // If the right button is hidden, it is shown first (with the left text as a
            // placeholder) so createRightDoneButton has a visible button to turn into Done.
            if (navBar.getRightButtonVisibility() != View.VISIBLE)
                navBar.hideRightButton(true, navBar.getLeftButtonText());
            navBar.createRightDoneButton();
            // Done hides the keyboard if it is showing and lets the keyboard-hidden callback
            // finish the edit; otherwise it finishes the edit directly.
            setRightButtonOnClickListener(v -> {
                if (keyboardVisible)
                    hideKeyboard();
                else
                    toggleEdit();
                return false;
            });
            raceHeader.setVisibility(View.GONE);
            editHeader.setVisibility(View.VISIBLE);
            editRaceName.setText(raceName.getText());
            editRaceName.setSelection(editRaceName.getText().length());
            editRaceName.requestFocus();
            if (!RaceUtils.hasHardwareKeyboard()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(editRaceName, 0);
            }
        } else {
            navBar.popButtons();
            editHeader.setVisibility(View.GONE);
            raceHeader.setVisibility(View.VISIBLE);

            if (!cancelled) {
                // The trimmed name must have at least 4 characters, or it is rejected with an
                // alert and the race keeps its old name. For example, "5K  " trims to "5K" (2
                // characters) and is rejected.
                String name = editRaceName.getText().toString().trim();
                if (name.length() >= 4) {
                    raceName.setText(name);
                    race.setName(name);
                    race.save(false);
                    // A live race that is running tells the race timer about the new name.
                    if (race.liveRace() && race.isRaceActive() && theApp.getRaceTimer() != null)
                        theApp.getRaceTimer().raceUpdated(true, false);
                } else
                    showAlert(RaceUtils.minLengthError("Race name", 4), true);
            }
            // Clears the editor so the next edit starts again from raceName's text.
            editRaceName.setText("");
        }
        editName = !editName;
    }

    @Override
    public void onKeyboardStateChanged(boolean shown) {
        // Hiding the soft keyboard ends the active edit. This is what completes an edit after
        // hideKeyboard is called from the buttons.
        if (!shown) {
            if (edit)
                raceNotes.clearFocus();
            else if (editName)
                toggleEdit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // The camera opens only if the single requested permission was granted; a denial just
            // shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();
            else
                Toast.makeText(this, getString(R.string.write_extstorage_permission_denied), Toast.LENGTH_LONG).show();
        }
    }

    private void showRemoveFragment(Race race) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Pace settings are offered only to pro users posting a plain, untimed-limit, not
        // self-timed race as a Race, and not on a split timer. Otherwise any fragment left in the
        // container from earlier is removed.
        if (theApp.isPro() && !selfTimed && !theApp.isSplitTimer() && race.isRace() &&
                !race.timeLimited() && !race.isSelfTimed() && postAs == RaceHeader.ObjectType.Race) {
            PaceSettingsFragment fragment = new PaceSettingsFragment();
            fragment.setListener(this);
            // replace rather than add, so a recreated activity does not stack a second fragment.
            transaction.replace(R.id.pace_container, fragment);
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.pace_container);
            if (fragment != null)
                transaction.remove(fragment);
        }
        transaction.commit();
    }

    private void saveDescription(String description) {
        this.description = description;
        // For a clone the text stays in memory only. A race already posted (non-zero posted time)
        // rejects the change and the field is reset to the stored notes.
        if (!useClone) {
            if (race.getPostedTime() == 0) {
                race.setDescription(this.description);
                race.save(false);
            } else {
                this.description = race.getDescription();
                raceNotes.setText(this.description);
            }
        }
    }

    /**
     * Returns the first unused name in the files directory, counting from 1. For example, if
     * wsrace_image1 and wsrace_image2 exist it returns wsrace_image3. The wsrace_image prefix is
     * what deleteOldImageFile requires before it deletes anything.
     */
    private Uri generateFileUri() {
        for (int i = 1; ; i++) {
            File dir = FileUtils.getFilesDir(this);
            String filename = String.format("wsrace_image%d", i);
            File file = new File(dir, filename);
            if (!file.exists())
                return Uri.fromFile(file);
        }
    }

    /**
     * Same naming rule as generateFileUri, but returns the File, which openCamera needs to build a
     * FileProvider URI.
     */
    private File generateFile() {
        for (int i = 1; ; i++) {
            File dir = FileUtils.getFilesDir(this);
            String filename = String.format("wsrace_image%d", i);
            File file = new File(dir, filename);
            if (!file.exists())
                return file;
        }
    }

    private void choosePhoto() {
        // The view id serves as the request code, and onActivityResult branches on these ids.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(intent, R.id.choose_photo);
        else
            Log.d("PHOTO", String.format("No matching activity for %s found", intent.getAction()));
    }

    private void openCamera() {
        if (FileUtils.isExternalStorageWriteable(this)) {
            File file = generateFile();
            if (file == null) {
                fileUri = null;
                return;
            }
            fileUri = Uri.fromFile(file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                Uri uri = FileProvider.getUriForFile(this, "com.fenraro.fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivityForResult(intent, R.id.open_camera);
                else
                    Log.d("OPENC", "No matching activity for ACTION_IMAGE_CAPTURE found");
            } catch (Exception e) {
                Log.d("OPENC", e.toString());
            }
        }
    }

    private void deleteImage() {
        // Only files whose names contain wsrace_image are deleted from disk. The race's image
        // reference is cleared either way.
        String file = race.getImage();
        if (TextUtils.isEmpty(file))
            return;
        deleteOldImageFile(file);
        thumbnail.setImageBitmap(null);
        delButton.setVisibility(View.GONE);
        race.setImage(null);
        race.save(false);
    }

    private void toggleFocus(View view, boolean hasFocus) {
        // While the name is being edited, focus landing on the notes is sent back to the name
        // field and notes edit mode is not entered.
        if (editName) {
            if (hasFocus)
                editRaceName.requestFocus();
            return;
        }
        Resources resources = getResources();
        if (hasFocus) {
            // Posted races can't have their notes edited. Turning focusability off drops the
            // focus, and turning it back on lets later taps still reach the field.
            if (race.getPostedTime() > 0) {
                Toast.makeText(this, getString(R.string.furher_edits), Toast.LENGTH_LONG).show();
                raceNotes.setFocusableInTouchMode(false);
                raceNotes.setFocusable(false);
                raceNotes.setFocusableInTouchMode(true);
                raceNotes.setFocusable(true);
            } else {
                edit = true;
                cancelled = false;
                navBar.createLeftCancelButton();
                navBar.createRightDoneButton();
            }
        } else {
            // Losing focus commits the notes unless Cancel was pressed, then restores the default
            // nav bar.
            if (!cancelled)
                saveDescription(raceNotes.getText().toString());
            cancelled = false;
            edit = false;
            navBar.setDefaultImages();
            navBar.setLeftButtonText(resources.getString(R.string.post));
            hideRightButton(true);
            if (keyboardVisible)
                hideKeyboard();
        }
    }

    private void postRace() {
        // A tap while a post is already running is ignored.
        if (posting)
            return;
        posting = true;
        if (!theApp.hasValidAccount()) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("Animate", false);
            // Without a valid account the sign-in screen opens; onActivityResult with the
            // post_button code resumes or abandons the post.
            startNonResumableActivityForResult(MyAccount.class, R.id.post_button, extras, true);
        } else
            asyncPost();
    }

    private void asyncPost() {
        showProgressDialog(getResources().getString(R.string.wait_post));
        Race race = this.race;
        // A start-list post of a race uploads a template copy built from the original. The copy
        // takes the in-memory notes, the original's image path and the privacy flag, while
        // this.race stays unchanged.
        if (useClone) {
            race = race.saveAsTemplate(true);
            race.setDescription(description);
            race.setImage(this.race.getImage());
            race.setPrivate(privacy != 0);
            race.save(false);
        }
        // A latitude of 0 is treated as unset, and the device's last known location is filled in.
        if (race.getLatitude() == 0)
            setCurrentLocation(race);
        PostRace postTask = new PostRace(race);
        if (seriesId != 0) {
            Hashtable<String, Object> extras = new Hashtable<>();
            extras.put("SeriesId", seriesId);
            postTask.setExtras(extras);
        }
        // In split-time mode the upload is delayed by a random 0 to 2000 ms on the main looper.
        // For example, Math.random() = 0.37 gives a 740 ms delay.
        if (this.race.getTimingMode() == Race.TimingMode.SplitTime)
            new Handler(Looper.getMainLooper()).postDelayed(postTask::asyncPost, (long) (Math.random() * 2000));
        else
            postTask.asyncPost();
    }

    private void setCurrentLocation(Race race) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null)
            return;

        // Coarse accuracy with no power limit and cost allowed makes any enabled provider
        // acceptable.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null)
            return;
        try {
            // Only the cached last fix is read, with no new location request. If location
            // permission is missing, the SecurityException is logged and the race keeps a latitude
            // of 0.
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                race.setLatitude(loc.getLatitude());
                race.setLongitude(loc.getLongitude());
            }
        } catch (SecurityException e) {
            Log.d("LOCATION", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks leave the image alone. A cancelled sign-in still has to reach the
        // post_button branch so posting gets reset.
        if (resultCode == RESULT_CANCELED && requestCode != R.id.post_button)
            return;
        boolean copied = false;
        // The thumbnail's laid-out size is read up front and later used to sample the preview
        // bitmap.
        int width = 0;
        int height = 0;
        if (thumbnail != null) {
            width = thumbnail.getWidth();
            height = thumbnail.getHeight();
        }
        String file = null;
        if (requestCode == R.id.choose_photo) {
            Uri uri = data.getData();
            if (uri != null) {
                // Before Android P (and not on a ChromeBook) the real file path is read from the
                // DATA column. Otherwise the content is copied into internal storage under
                // userfiles, and copied marks that temporary copy for deletion after re-encoding.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !RaceUtils.isChromeBook()) {
                    String[] columns = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(columns[0]);
                            if (columnIndex >= 0)
                                file = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                } else {
                    file = FileUtils.copyFileToInternalStorage(this, uri, "userfiles");
                    if (file != null)
                        copied = true;
                }
            }
        } else if (requestCode == R.id.open_camera)
            file = fileUri.getPath();
        else if (requestCode == R.id.post_button) {
            // Posting resumes only if the user came back signed in; otherwise posting is cleared
            // so the button works again.
            if (resultCode == RESULT_CANCELED || !theApp.hasValidAccount())
                posting = false;
            else
                asyncPost();
            // Returning from sign-in must leave the race image untouched
            return;
        }
        // If the full decode runs out of memory, it retries after garbage collection with
        // inSampleSize 4, i.e. a quarter of the width and height. A second failure shows an alert
        // and leaves the race image unchanged.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(file);
        } catch (OutOfMemoryError e) {
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            try {
                bitmap = BitmapFactory.decodeFile(file, options);
            } catch (OutOfMemoryError ex) {
                showAlert(getString(R.string.error_image_too_large), true);
                return;
            }
        }
        if (bitmap != null) {
            // Images larger than 1024x768 are scaled down and re-encoded as JPEG. A camera file is
            // overwritten in place; other images get a new wsrace_image file. If writing fails,
            // filename becomes null and the method returns without touching the race.
            if (FileUtils.isExternalStorageWriteable(this) && (bitmap.getHeight() > 768 || bitmap.getWidth() > 1024)) {
                bitmap = resizeBitmap(bitmap);
                String filename;
                if (requestCode == R.id.open_camera) {
                    deleteOldImageFile(file);
                    filename = file;
                } else
                    filename = generateFileUri().getPath();
                try (FileOutputStream fileStream = new FileOutputStream(filename)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                } catch (Exception e) {
                    filename = null;
                }
                if (copied)
                    (new File(file)).delete();
                file = filename;
            }
            bitmap.recycle();
            if (file == null)
                return;
        } else
            return;

        // The previous image file is removed before the new path is stored, if it carries the
        // wsrace_image name.
        deleteOldImageFile(race.getImage());
        if (file != null) {
            bitmap = decodeSampledBitmapFromFile(file, width, height);
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
                delButton.setVisibility(View.VISIBLE);
            }
        } else {
            thumbnail.setImageBitmap(null);
            delButton.setVisibility(View.GONE);
        }
        race.setImage(file);
        race.save(false);
    }

    /**
     * Fits the bitmap within 1024x768 while keeping its aspect ratio, using integer division. For
     * example, 3000x4000 gives width 1024 and height 1365; the height is over 768, so it becomes
     * 768 and the width becomes 768*3000/4000 = 576.
     */
    private Bitmap resizeBitmap(Bitmap bitmapIn) {
        int newWidth = 1024;
        if (bitmapIn.getWidth() <= newWidth)
            newWidth = bitmapIn.getWidth();
        int newHeight = newWidth * bitmapIn.getHeight() / bitmapIn.getWidth();
        if (newHeight > 768) {
            newHeight = 768;
            newWidth = newHeight * bitmapIn.getWidth() / bitmapIn.getHeight();
        }
        return Bitmap.createScaledBitmap(bitmapIn, newWidth, newHeight, true);
    }

    private void deleteOldImageFile(String path) {
        if (!TextUtils.isEmpty(path) && FileUtils.isExternalStorageWriteable(this)) {
            File oldFile = new File(path);
            // The name check confines deletion to files this screen created, so gallery files
            // found through the DATA column are never removed.
            if (oldFile.exists() && path.contains("wsrace_image"))
                oldFile.delete();
        }
    }

    /**
     * The first pass decodes only the bounds to pick a sample size, and the second decodes the
     * pixels at that reduced size.
     */
    private Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Finds the largest power of two that keeps both half-dimensions above the requested size, so
     * the decoded image still covers the target. For example, 4000x3000 for a 200x150 view: halves
     * 2000x1500 go to 2, 4, 8 and then 16 (250x187 still above); at 32 they would be 125x93, so it
     * returns 16.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight &&
                    (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // PaceSettingsListener
    public void onPaceSettingsChanged(PaceSettingsFragment fragment) {
        // A pace change can add or remove the need for distance lengths, so the post button is
        // re-checked.
        postRace.setEnabled(!race.pace() || race.allDistancesHaveLength());
    }

    /**
     * Handles the end of a post: it clears posting and the progress dialog, then opens
     * PostCompleted. Event type 1 means success. Any other type passes Failed and the error text,
     * and ShowSignInError is set when that text matches the invalid-password message, ignoring
     * case.
     */
    class PostRaceBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
            posting = false;
            int eventType = intent.getIntExtra("eventtype", -1);
            long raceId = intent.getLongExtra("raceid", 0);
            dismissProgressDialog();
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("RaceId", raceId);
            extras.put("PostResults", postResults);
            extras.put("Archive", archived);
            if (eventType != 1) {
                String error = intent.getStringExtra("error");
                extras.put("Failed", true);
                extras.put("ErrorMessage", error);
                if (error != null)
                    extras.put("ShowSignInError", error.equalsIgnoreCase(getString(R.string.invalid_password)));
            }
            startNonResumableActivity(PostCompleted.class, extras);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

}
