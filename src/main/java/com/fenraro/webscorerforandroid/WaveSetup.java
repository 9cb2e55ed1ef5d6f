/*
 * Screen for choosing how a race's waves are formed (by distance or category, by each
 * distance-category pair, or custom) and for editing custom waves. onStart and each wave-type
 * radio click rebuild two parallel row lists through initWaves, from the race's distances,
 * categories and stored type-0 waves. toggleEditMode switches to an editable list where rows are
 * added, renamed through EditDialog (answered in onEditDialogPositiveClick) and deleted. Leaving
 * with the right button calls autoCreateWaves to store a Wave for every row still lacking one,
 * then race.autoAssignWaves, then opens StartList. The edit flag decides which path every handler
 * and the adapter take.
 */
package com.fenraro.webscorerforandroid;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


public class WaveSetup extends BaseActivity implements EditDialog.EditDialogListener{

    /**
     * Both lists hold the same NameObject instances in the same order; every add and remove here
     * touches both, and lookups by row go through waves while the adapter and dialog positions use
     * displayWaves.
     */
    private ArrayList<NameObject> waves;
    private ArrayList<NameObject> displayWaves;
	private WaveListAdapter listAdapter;
    private ListView listView;
    /**
     * Toolbar button ids returned by addToolbarButton; toggleEditMode sets them to 0 after
     * deleting a button, and 0 is treated as "not present" for deleteAllButton.
     */
    private int resetWaves;
    /**
     * Index in displayWaves of a freshly added row whose edit dialog should open when the adapter
     * next renders it; -1 means none.
     */
    private int focusRow;
    private int deleteAllButton;
    private SegmentedRadioGroup waveType;
    /**
     * Row armed for deletion by tapping its delete icon; it then shows a red x that performs the
     * delete, and null means nothing is armed.
     */
    private NameObject deleteObject;
    /**
     * True while custom waves are being edited; onStart returns early in this state so in-progress
     * rows are not rebuilt.
     */
    private boolean edit;
    private Race race;
    private int editButton;
    private TextView note;
    /**
     * Nav button labels saved on entering edit mode so they can be put back on leaving it.
     */
    private String rightNavText;
    private String leftNavText;
    private TextView waveLabel;
    /**
     * Set to true in onCreate, which makes a newly added row open the edit dialog rather than the
     * soft keyboard.
     */
    private boolean useDialog;
    /**
     * EditText that currently has focus in an edit row; cleared when it loses focus and after a
     * dialog result is handled.
     */
    private EditText focusText;
    /**
     * Constant true, so initWaves always prepends the race's stored type-0 waves to the generated
     * rows.
     */
    private static final boolean includeAllAutoWaves = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wavesetup);
        // Without a current race nothing else can be built, so the activity is stopped and the
        // rest of setup is skipped.
        race=theApp.getCurrentRace(true);
        if(race == null){
            stopActivity(true);
            return;
        }
        waves = new ArrayList<NameObject>();
        displayWaves = new ArrayList<NameObject>();
        focusRow=-1;
        useDialog = true;

        Resources res=getResources();

        setLeftNavButtonText();
        navBar.setRightButtonText(res.getString(R.string.start_list));
        navBar.setTitle(res.getString(R.string.wave_setup));
        SpinnerNavBar spinner =(SpinnerNavBar) navBar;
        // Picking from the title menu while editing first leaves edit mode, so the other screen is
        // not reached with edit state active.
        spinner.setTitleMenu(this, activity -> {
            if(edit){
                toggleEditMode();
            }
        });

        // Returning true lets the base class move to the previous screen; in edit mode the left
        // button shows the add image, so a tap adds a row unless it was the back action, which
        // ends editing instead.
        setLeftButtonOnClickListener((View v) -> {
            if (!edit) {
                return true; // Just go to the next screen
            }
            if (isBackClicked()) {
                toggleEditMode();
            } else {
                addNewRow();
            }
            return false; // Don't go to the next screen
        });

        // Outside edit mode the right button stores any generated waves before the race assigns
        // waves and StartList opens; in edit mode it is the Done button and only leaves editing.
        setRightButtonOnClickListener((View v) -> {
            if(!edit) {
                autoCreateWaves();
                race.autoAssignWaves();
                startActivity(StartList.class, 0);
            }
            else{
                toggleEditMode();
            }
            return true;
        });

        addToolbarHelp();
        addToolbarBlog();
        addResetWavesButton();
        addEditButton();
        setGestureHandler();

       waveType = (SegmentedRadioGroup) findViewById(R.id.radiogrp_wavetype);

        // Button 0 reads "Category" when the race has a single distance, since its handler then
        // selects the Category type; button 1 (distance plus category) is disabled unless the race
        // has several distances and several categories.
        for(int i = 0; i < waveType.getChildCount(); i++) {
            RadioButton button = (RadioButton) waveType.getChildAt(i);
            if(i == 0 && !race.multiDistance()) //Category
                button.setText("Category");
            else if(i == 1 && (!race.multiDistance() || !race.multiCategory())) {
                button.setEnabled(false);
                button.setTextColor(getResources().getColor(R.color.disabled_text));
            }
            button.setOnClickListener((View v) -> {
                boolean checked = ((RadioButton) v).isChecked();
                Race race = theApp.getCurrentRace();
                int resId = 0;
                // The selector is hidden while editing, but if a click still arrives the check is
                // reset to the button for the race's current type and the click is ignored.
                if(edit){
                    RadioButton button1 = currentButton(race);
                    if(button1 != null)
                        waveType.check(button1.getId());
                    return;
                }
                switch (v.getId()) {


                    // This one button covers two types: Distance when the race has several
                    // distances, otherwise Category, with the matching note text.
                    case R.id.radio_distance:
                        if (checked) {
                            Race.WaveType newType = Race.WaveType.Category;
                            if (race.multiDistance())
                                newType = Race.WaveType.Distance;

                            race.setWaveType(newType);
                            if (race.multiDistance()) {
                                resId = R.string.wavenote_distance;
                            } else
                                resId = R.string.wavenote_category;
                        }
                        break;
                    case R.id.radio_distcat:
                        if (checked) {
                            race.setWaveType(Race.WaveType.DistCat);
                            resId = R.string.wavenote_distcat;
                        }
                        break;
                    case R.id.radio_custom:
                        if (checked) {
                            race.setWaveType(Race.WaveType.Custom);
                            resId = R.string.wavenote_custom;
                        }
                        break;
                }
                // Order matters: the type is saved first, then rows backed by stored type-1 waves
                // are dropped from the lists and race, remaining auto waves are deleted, and only
                // then are rows regenerated for the new type.
                race.save(false);
                clearWaves(true); //Clear auto waves
                race.deleteAutoWaves();
                initWaves();
                updateStatus();
                // resId stays 0 when the clicked button ends up unchecked, in which case the
                // previous note is kept.
                if(resId != 0){
                    Resources res1 = getResources();
                    note.setText(res1.getString(resId));
                }
                listAdapter.dataSetChanged();

            });
        }

        listView =(ListView) findViewById(R.id.wavelist);
        // The header row passes false for selectable, so it cannot be tapped as a wave.
        listView.addHeaderView(getHeaderView(listView),null,false);

        listAdapter = new WaveListAdapter();
        HeaderViewListAdapter wrapper = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
        listView.setAdapter(wrapper);
        note = (TextView) findViewById(R.id.wavenote);
        waveLabel = (TextView) findViewById(R.id.wavelabel);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(edit)
            return;
        race = theApp.getCurrentRace();
        initWaves();
        updateStatus();
        int noteRes = 0;
        RadioButton button = null;
        // Distance and Category share radio 0, DistCat is radio 1, and every other value,
        // Undefined included, selects the custom radio 2.
        switch(race.getWaveType()){
            case Distance:
                button = (RadioButton) waveType.getChildAt(0);
                noteRes = R.string.wavenote_distance;
                break;
            case Category:
                button = (RadioButton) waveType.getChildAt(0);
                noteRes = R.string.wavenote_category;
                break;
            case DistCat:
                button = (RadioButton) waveType.getChildAt(1);
                noteRes = R.string.wavenote_distcat;
                break;
            default:
                button = (RadioButton) waveType.getChildAt(2);
                noteRes = R.string.wavenote_custom;
                break;
        }
        waveType.check(button.getId());
        Resources res = getResources();
        note.setText(res.getString(noteRes));
        // When resuming a saved navigation path, go straight on to StartList if it is the next
        // step; otherwise the resume stack is discarded.
        if(theApp.canResume()){
            if(theApp.getNextResumeActivcity().getActivityId().compareTo(StartList.class.getName()) == 0) {
                startActivity(StartList.class, 0);
            }
            else
                theApp.clearResumeStack();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private RadioButton currentButton(Race r){
        RadioButton button = null;
        // Same type-to-radio mapping as onStart, except that an enum value not listed here gives
        // null, which the caller checks.
        switch(r.getWaveType()){
            case Distance:
            case Category:
                button = (RadioButton) waveType.getChildAt(0);
                break;
            case DistCat:
                button = (RadioButton) waveType.getChildAt(1);
                break;
            case Custom:
            case Undefined:
                button = (RadioButton) waveType.getChildAt(2);
                break;
            default:
                button = null;
                break;
        }
        return button;
    }

    private void updateStatus(){

        Resources res = getResources();
        // Status shows the number of displayed rows, with a different message template in edit
        // mode.
        if(!edit)
            this.setStatusText(RaceUtils.formatString(res.getString(R.string.waves_tap_edit), displayWaves.size()));
        else
            this.setStatusText(RaceUtils.formatString(res.getString(R.string.waves_edit), displayWaves.size()));
    }

    private void setLeftNavButtonText(){

        Resources res=getResources();
        // The left button names the previous options screen, picked from the first race option
        // that applies in this order: categories, handicap, penalty, team, then general result
        // options.
        if (race.multiCategory())
            navBar.setLeftButtonText(res.getString(R.string.categories));
        else if (race.handicaps())
            navBar.setLeftButtonText(res.getString(R.string.handicap));
        else if (race.penalties())
            navBar.setLeftButtonText(res.getString(R.string.penalty));
        else if(race.teamScores())
            navBar.setLeftButtonText(res.getString(R.string.team));
        else
            navBar.setLeftButtonText(res.getString(R.string.resultoptions));
    }


    /**
     * Rebuilds both lists from scratch; the Custom type generates no rows here, so only stored
     * type-0 waves appear for it.
     */
    private void initWaves() {
        waves = new ArrayList<NameObject>();
        displayWaves = new ArrayList<NameObject>();
        // One row per distance, linked to an existing wave when race.findWave finds one for that
        // distance id with 0 as the second id.
        if(race.getWaveType() == Race.WaveType.Distance){
            List<Distance> distances = race.raceDistances();
            for(Distance distance: distances){
                NameObject name = new NameObject(distance.getName(), NameObject.NAME_TYPE_WAVE);
                name.setObject(race.findWave(distance.getId(), 0));
                name.addComponentId(distance.getId());
                waves.add(name);
                displayWaves.add(name);
            }
        }
        else if(race.getWaveType() == Race.WaveType.Category){
            List<Category> categories = race.getCategories();
            for(Category category: categories){
                NameObject name = new NameObject(category.getName(), NameObject.NAME_TYPE_WAVE);
                name.setObject(race.findWave(category.getId(), 0));
                name.addComponentId(category.getId());
                waves.add(name);
                displayWaves.add(name);
            }
        }
        else if(race.getWaveType() == Race.WaveType.DistCat){
            List<Distance> distances = race.raceDistances();
            for(Distance distance: distances) {
                List<Category> categories = race.getCategories();
                for (Category category : categories) {
                    NameObject name = new NameObject(distance.getName() + "-" + category.getName(), NameObject.NAME_TYPE_WAVE);
                    name.setObject(race.findWave(distance.getId(), category.getId()));
                    name.addComponentId(distance.getId());
                    name.addComponentId(category.getId());
                    waves.add(name);
                    displayWaves.add(name);
                }
            }
        }

        Collections.sort(waves, new NameObjectComparator(NameObjectComparator.CompareOption.NumericCompare));
        Collections.sort(displayWaves, new NameObjectComparator(NameObjectComparator.CompareOption.NumericCompare));

        // Stored waves are sorted and reversed because each is inserted at index 0: sorted A, B, C
        // become C, B, A, and inserting C, then B, then A at the front leaves A, B, C at the top.
        ArrayList<Wave> allWaves = race.getWaves();
        Collections.sort(allWaves,new WaveNameComparator(WaveNameComparator.CompareOption.NumericCompare));
        Collections.reverse(allWaves); // So they will appear in correct order after adding to the beginning

        if(includeAllAutoWaves){ // Add all custom (type 0) waves
            for(Wave wave: allWaves){
                if(wave.getType() != 0)
                    continue;

                NameObject name = new NameObject(wave.getName(), NameObject.NAME_TYPE_WAVE);
                name.setObject(wave);
                waves.add(0, name);
                displayWaves.add(0, name);
            }
        }
        // Under the Custom type with no rows at all, the right button is hidden so StartList
        // cannot be opened without any waves.
        navBar.hideRightButton(this.waves.isEmpty() && race.getWaveType() == Race.WaveType.Custom);
    }

    /**
     * Case-insensitive match on row names in waves, which includes rows not yet stored as Wave
     * objects.
     */
    private NameObject findWave(String name){
        for(NameObject object: waves){
            if(object.getName().equalsIgnoreCase(name)){
                return object;
            }
        }
        return null;
    }

    /**
     * The new row has an empty name and its index goes into focusRow so getView opens the edit
     * dialog for it on the next render.
     */
    protected void addNewRow() {
        NameObject name = new NameObject("",NameObject.NAME_TYPE_WAVE);
        waves.add(name);
        displayWaves.add(name);
        focusRow = displayWaves.size()-1;
        listAdapter.dataSetChanged();
        updateStatus();
    }

    /**
     * Walks backwards because deleteWave removes from waves during the loop; with auto_only true
     * only rows linked to a type-1 wave go, and rows with no wave are kept.
     */
    private void clearWaves(boolean auto_only){
        for(int i = waves.size() -1; i >= 0; i--){
            NameObject name = waves.get(i);
            Wave wave = (Wave) name.getObject();
            if(!auto_only || (wave != null && wave.getType() == 1))
                deleteWave(name);
        }
    }
    /**
     * A linked wave is deleted from the race first; unlinked rows are only removed from the two
     * lists.
     */
    private void deleteWave(NameObject name){
        Wave wave = (Wave) name.getObject();
        if(wave != null)
            race.deleteWave(wave);
        waves.remove(name);
        displayWaves.remove(name);
    }

    /**
     * A row without a wave gets one created through race.createWave and linked, so renaming a new
     * row is what first stores it.
     */
    private void updateWave(NameObject name, String waveName){
        name.setName(waveName);
        Wave wave = (Wave)name.getObject();
        if(wave != null) {
            wave.setName(waveName);
            wave.save();
        }
        else{
            Wave newWave = race.createWave(waveName);
            name.setObject(newWave);
        }
        name.setChecked(true);

    }

    private void resetWaves(){
        this.race.resetWaveAssignments();
    }

    /**
     * For each row without a wave, stores a new type-1 wave; for Distance and DistCat component 0
     * is taken as the distance id, for Category component 0 is the category id, and DistCat also
     * takes component 1 as the category id.
     */
    private void autoCreateWaves(){

        for(NameObject name: waves){
            Wave wave = (Wave)name.getObject();
            if(wave == null){
                wave = race.createWave(name.getName(), 1);
                // Rows with no component ids get a wave with no distance or category link.
                if(name.componentIdSize() > 0){
                    if(race.getWaveType() == Race.WaveType.Distance || race.getWaveType() == Race.WaveType.DistCat) {
                        wave.setDistanceId(name.getComponentId(0));
                        wave.setDistance(race.getDistance(wave.getDistanceId()));
                    }
                    else if(race.getWaveType() == Race.WaveType.Category){
                        wave.setCategoryId(name.getComponentId(0));
                        wave.setCategory(race.getCategory(wave.getCategoryId()));
                    }
                }
                if(race.getWaveType() == Race.WaveType.DistCat && name.componentIdSize() > 1){
                    wave.setCategoryId(name.getComponentId(1));
                    wave.setCategory(race.getCategory(wave.getCategoryId()));
                }
                wave.save();
                name.setObject(wave);
            }
            else{
                // Rows that already have a wave only get it renamed and saved when the row name
                // differs; a wave with a null name is left alone.
                if(wave.getName() != null && wave.getName().compareTo(name.getName()) != 0){
                    wave.setName(name.getName());
                    wave.save();
                }
            }
        }
    }

    private void addResetWavesButton(){

        // Confirm id 2 is dispatched to resetWaves in confirmedClicked.
        this.resetWaves = this.addToolbarButton("resetwaves", getString(R.string.reset_waves_tb), (View v) -> {
            Resources res = getResources();
            showConfirmDialog(res.getString(R.string.reset_waves), 2);
        });
    }
    private void addEditButton(){
        this.editButton = this.addToolbarButton("customwaves", getString(R.string.custom_waves),(View v) -> {
            toggleEditMode();
        });

    }

    public void addDeleteAllButton() {

        deleteAllButton = this.addToolbarButton("deleteall", this.getString(R.string.delete_all), (View v)->{
            Resources res = getResources();
            // Confirm id 1 is dispatched to clearWaves(false), which removes every row and its
            // stored wave.
            showConfirmDialog(res.getString(R.string.delete_all_waves),1);
        });

    }

    @Override
    protected void confirmedClicked(long id) {
        if(id == 1){
            this.clearWaves(false);
        }
        else if(id ==2){
            this.resetWaves();
        }

        listAdapter.dataSetChanged();
        updateStatus();

    }


    private void toggleEditMode(){
        edit = !edit;

        // Entering edit mode swaps the edit and reset toolbar buttons for delete-all and hides the
        // type selector and note.
        if(edit){


            navBar.setTitle(getString(R.string.edit_waves));
            leftNavText = navBar.getLeftButtonText();
            rightNavText = navBar.getRightButtonText();
            navBar.setLeftButtonText("");
            navBar.setLeftButtonImage(R.drawable.nav_add);
            navBar.createRightDoneButton();

            //Update toolbar
            deleteToolbarButton(editButton);
            editButton = 0;
            deleteToolbarButton(resetWaves);
            resetWaves = 0;
            waveLabel.setVisibility(View.GONE);
            waveType.setVisibility(View.GONE);
            note.setVisibility(View.GONE);

            // Remove auto waves
            for(int i = waves.size() -1; i>=0; i--){
                NameObject distance = waves.get(i);
                Wave wave = (Wave) distance.getObject();
                if(wave == null || wave.getType() == 1){
                    waves.remove(i);
                    displayWaves.remove(distance);
                }
            }


            addDeleteAllButton();

            ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager(),() -> {

            });

        }
        else{
            navBar.setTitle(getString(R.string.wave_setup));
            navBar.setDefaultImages();
            navBar.setLeftButtonText(leftNavText);
            navBar.setRightButtonText(rightNavText);
            if(deleteAllButton != 0){
                deleteToolbarButton(deleteAllButton);
                deleteAllButton = 0;
            }
            addResetWavesButton();
            addEditButton();
            waveLabel.setVisibility(View.VISIBLE);
            waveType.setVisibility(View.VISIBLE);
            note.setVisibility(View.VISIBLE);

            //Remove Waves with empty names
            for(int i = waves.size() -1; i>=0; i--){
                NameObject wave = waves.get(i);
                if(wave.getName().isEmpty()) {
                    waves.remove(i);
                    displayWaves.remove(wave);
                }
            }

            initWaves();

            ActivitySwitcher.animationInReverse(findViewById(R.id.container), getWindowManager(),() -> {
            });

        }
        listAdapter.dataSetChanged();
        updateStatus();
    }


    private void duplicateWave(String distanceName){

        Resources res = getResources();
        String alertStr = res.getString(R.string.duplicate_wave);
        // The alert text is the duplicate_wave template formatted with the rejected name in the
        // default locale.
        showAlert(String.format(Locale.getDefault(),alertStr,distanceName), true);
    }

    public View getHeaderView(ViewGroup parent){

        LayoutInflater inflater = getLayoutInflater();
        // The header reuses the distance-list header layout with its image and lap column hidden,
        // leaving only the wave title.
        View row = inflater.inflate(R.layout.distancelist_header, parent,false);


        ImageView image = row.findViewById(R.id.rowimage);
        image.setVisibility(View.INVISIBLE);

        TextView lapTitle = row.findViewById(R.id.lapview);
        lapTitle.setVisibility(View.INVISIBLE);

        TextView textView = row.findViewById(R.id.rowview);

        Resources res = getResources();

        textView.setText(res.getString(R.string.wave));

        return row;

    }

    public class WaveListAdapter extends ListViewAdapter {

        @Override
        public Object getItem(int index){
            return displayWaves.get(index);

        }

        @Override
        public long getItemId(int index){
            return index;

        }

        @Override
        public View getView(int index, View view, ViewGroup parent){
            LayoutInflater inflater = getLayoutInflater();

            // A row is inflated on every call from one of two layouts chosen by edit mode; the
            // passed-in view is not reused.
            View row = edit?inflater.inflate(R.layout.distance_editrow, parent,false) : inflater.inflate(R.layout.distancerow, parent,false);


            NameObject waveName = (NameObject) getItem(index);

            final TextView nameText = row.findViewById(R.id.rowview);
            nameText.setText(waveName.getName());
            nameText.setTag(waveName);


            ImageView waveImage = row.findViewById(R.id.rowimage);
            waveImage.setVisibility(edit?View.INVISIBLE:View.VISIBLE);

            if(edit) {

                ImageView delImage = row.findViewById(R.id.delimage);
                delImage.setTag(waveName);
                // Tapping the delete icon arms this row, or disarms it if already armed; only one
                // row can be armed at a time.
                delImage.setOnClickListener((View view1) -> {
                    NameObject clicked = (NameObject) view1.getTag();
                    if (clicked == deleteObject)
                        deleteObject = null;
                    else {
                        deleteObject = clicked;
                    }
                    listAdapter.dataSetChanged();
                });

                // Only the armed row shows the red x, and tapping that x deletes the row and its
                // stored wave.
                if(waveName == deleteObject){ //Display red x

                    waveImage = row.findViewById(R.id.rowimage);
                    waveImage.setVisibility(View.VISIBLE);
                    waveImage.setImageResource(R.drawable.redx);
                    waveImage.setTag(deleteObject);
                    waveImage.setOnClickListener((View view1) -> {

                        NameObject toDelete = (NameObject) view1.getTag();
                        deleteWave(toDelete);
                        deleteObject = null;
                        listAdapter.dataSetChanged();
                        updateStatus();
                    });
                }

                nameText.setOnFocusChangeListener((View view2, boolean hasFocus) -> {
                    if (hasFocus) {
                        focusText = (EditText) view2;
                    } else {
                        if (focusText == view2) {
                            focusText = null;
                        }
                    }
                });

                nameText.setOnEditorActionListener((TextView view2,int actionId, KeyEvent event) -> {
                    // On Done or an unspecified action the trimmed text is applied; empty text is
                    // ignored, and a name already used by a stored wave clears the field and shows
                    // the duplicate alert.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        EditText textView = (EditText) view2;
                        String waveName1 = textView.getText().toString();
                        waveName1 = waveName1.trim();
                        if (waveName1.isEmpty())
                            return false;

                        NameObject toDelete = (NameObject) textView.getTag();
                        if (race.findWave(waveName1) == null) {
                            updateWave(toDelete, waveName1);
                        } else
                        {
                            textView.setText("");
                            duplicateWave(waveName1);
                        }
                        listAdapter.dataSetChanged();
                    }

                    return false;
                });


                // While a row is armed for deletion, a tap on any name only disarms it; otherwise
                // it opens the edit dialog.
                nameText.setOnClickListener((View view2) -> {
                    if (deleteObject != null) {
                        deleteObject = null;
                        listAdapter.dataSetChanged();
                    } else {
                        NameObject object  = (NameObject) view2.getTag();
                        this.showEditDialog(object);
                    }
                });

                // focusRow is reset right after use so later re-renders do not reopen the dialog.
                if (index == focusRow) {

                    if (useDialog) {
                        this.showEditDialog(waveName);
                    }
                    else { //Code not used now
                        this.showSoftKeyboard(nameText);
                    }
                    focusRow = -1;
                }

            }
            else{

                // Outside edit mode the lap image is hidden, leaving only the wave name and its
                // row image.
                ImageView image = row.findViewById(R.id.lapimage);
                image.setVisibility(View.INVISIBLE);
            }
            return row;
        }

        private void showEditDialog(NameObject waveName){
            if(isFinishing())
                return;
            Resources res = getResources();
            // The row's index in displayWaves is passed as the dialog position, and
            // onEditDialogPositiveClick uses it to find the row again, so the list must not change
            // order while the dialog is open.
            EditDialog editDialog = EditDialog.newInstance(res.getString(R.string.editname), WaveSetup.this.displayWaves.indexOf(waveName), waveName.getName());
            editDialog.setListener(WaveSetup.this);
            editDialog.setMaxLength(81);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction trns = fm.beginTransaction();
            trns.addToBackStack(null);
            // If show throws IllegalStateException, the exception is caught and no dialog appears.
            try {
                editDialog.show(trns, "editdialog");
            } catch (IllegalStateException e) {
            }
        }

        private void showSoftKeyboard(TextView nextCombinedName){

            nextCombinedName.requestFocus();
            // The soft keyboard is requested only when no hardware keyboard is present.
            if(!RaceUtils.hasHardwareKeyboard()) {
                //This is code for showing soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(nextCombinedName, 0);
            }
        }
        @Override
        public int getCount() {
            return displayWaves.size();
        }

    }

    @Override
    public void onEditDialogPositiveClick(EditDialog editDialog){
        int index = editDialog.getPosition();
        NameObject name = displayWaves.get(index);
        String waveName = editDialog.getName();
        // An empty result, or the same name differing only in case, changes nothing.
        if(waveName.isEmpty() || waveName.equalsIgnoreCase(name.getName())){
            focusText = null;
            return;

        }
        // The name must be unused both among stored waves and among current rows, so unsaved rows
        // also count; e.g. with a row "Elite" present, entering "elite" blanks this row's name and
        // shows the alert.
        if(race.findWave(waveName) == null  && this.findWave(waveName) == null){
            updateWave(name, waveName);
        }
        else{
            name.setName("");
            duplicateWave(waveName);
        }
        focusText = null;
        listAdapter.dataSetChanged();
    }
    @Override
    public void onEditDialogNegativeClick(EditDialog editDialog){
    }


}
