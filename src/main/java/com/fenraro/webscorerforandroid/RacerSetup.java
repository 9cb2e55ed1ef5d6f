/*
 * Shows and edits which racer details the current race records: names, bibs, age or birth year,
 * gender with an optional custom third gender, categories and check-in. onCreate binds each switch
 * to the race and wires one shared listener. That listener writes a change to the race, keeps
 * dependent settings consistent, refreshes the right navigation button and saves. onStart reads
 * the race back into the switches and may forward to a pending resume screen. rightNavButtonTextId
 * picks both the right button's label and its click target, so the two stay in step. Third-gender
 * text edits arrive through the InputView callbacks and are stored trimmed.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RacerSetup extends BaseActivity
    implements NamePicker.NamePickerListener,
               InputView.InputViewListener
{
    /**
     * Each switch mirrors one racer-data setting of the current race; onCreate and onStart load
     * them from the race and onChanged writes them back.
     */
    private WsSwitch useName;
    private WsSwitch useBib;
    private WsSwitch useAge;
    private WsSwitch useBirthYear;
    private WsSwitch useGender;
    private WsSwitch useCategory;
    private WsSwitch useCheckin;
    private BinarySwitch bibType;
    /**
     * One listener shared by all eight switches, which tells them apart with isMyButton.
     */
    private CompoundButton.OnCheckedChangeListener onChanged;
    private WsSwitch customThirdGender;
    /**
     * Full and short custom third-gender labels, shown only while gender and the custom third
     * gender are both on.
     */
    private InputView thirdGender;
    private InputView thirdGenderShort;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.racersetup);

        Race r = theApp.getCurrentRace(true);

        Resources res = this.getResources();
        boolean splitTimer = theApp.isSplitTimer();
        // wave starts other than custom waves need categories
        if ( r.isWaveStart() && r.getWaveType() != Race.WaveType.Custom && !r.multiDistance())
            r.setMultiCategory(true);
        // The left button label follows a priority order: excluded laps (when not time-limited, or
        // when multi-distance), then skipped laps, custom lap names, distances, and plain lap
        // setup otherwise.
        if ( r.excludedLaps() && (!r.timeLimited() || r.multiDistance()) )
            navBar.setLeftButtonText(res.getString(R.string.exclude));
        else if (r.skippedLaps())
            navBar.setLeftButtonText(res.getString(R.string.skip_laps_setup));
        else if ( r.customLapNames() )
            navBar.setLeftButtonText(res.getString(R.string.Lap_Names));
        else if (r.multiDistance() )
            navBar.setLeftButtonText(res.getString(R.string.distances));
        else
            navBar.setLeftButtonText(res.getString(R.string.lap_setup));

        updateRightNavButtonText();
        // Relay races are edited as teams, so the title and status text change; both branches
        // attach the same title menu.
        if ( !r.relayRace() )
        {
            navBar.setTitle(res.getString(R.string.racer_setup));
            ((SpinnerNavBar)navBar).setTitleMenu(this, null);
        }
        else
        {
            navBar.setTitle(res.getString(R.string.team_setup));
            ((SpinnerNavBar)navBar).setTitleMenu(this, null);
            setStatusText(getString(R.string.configure_team_settings));
        }

        // The target is recomputed from the current race with the same method that sets the label,
        // so the click goes where the label points if the race has not changed since.
        setRightButtonOnClickListener(v -> {
            switch (rightNavButtonTextId(theApp.getCurrentRace())) {
                case R.string.bib_list:
                    startActivity(BibRange.class,0);
                    break;
                case R.string.name_list:
                    showNamePicker();
                    break;
                case R.string.start_list:
                    startActivity(StartList.class,0);
                    break;
                case R.string.Hardware:
                    startActivity(HardwareSetup.class,0);
                    break;
                case R.string.resultoptions:
                    startActivity(ResultOptions.class,0);
                    break;
                default:
                    break;
            }
            return true;
        });

        addToolbarHelpBlogAndSettings(null);

        setGestureHandler();
        title =(TextView) findViewById(R.id.title);
        // A relay race must record team names, so names are turned on and saved before the name
        // switch below reads the setting.
        if(r.relayRace()){
            if(!r.useNames()){
                r.setUseNames(true);
                r.save(false);
            }
            title.setText(R.string.for_team_require);
        }
        useName = (WsSwitch) findViewById(R.id.name_switch);

        if (r.relayRace()) {
            useName.setTitle(getString(R.string.teamname));
        }

        useName.set(r.useNames());
        useBib = (WsSwitch) findViewById(R.id.bib_switch);
        useBib.set(r.useBibs());
        bibType = (BinarySwitch) findViewById(R.id.bib_type);
        // Only a click on one of the pair's own buttons that ends up checked counts. The off
        // button selects alphanumeric bibs, and alphanumeric bibs can't double as chip IDs, so
        // that flag is cleared.
        bibType.setOnClickListener(v -> {
            RadioButton rb = (RadioButton)v;
            if ( rb.isChecked() && bibType.isMyButton(v) )
            {
                Race r1 = FenraroApplication.getInstance().getCurrentRace();
                r1.setAlphaNumBibs(v.getId() == R.id.onoff_off);
                if ( r1.isAlphaNumBibs() )
                    r1.setBibIsChipId(false);
                r1.save(false);
            }
        });

        useAge = (WsSwitch) findViewById(R.id.age_switch);
        // Age, birth year and check-in are hidden for split timers and relay races, but their
        // values are still loaded from the race.
        if (splitTimer || r.relayRace()) {
            useAge.setVisibility(View.GONE);
        }
        // Age shows as on only when the race records age and age/birth year is not optional; an
        // optional age appears off.
        useAge.setSilent(r.racerAge() && !r.isAgeYobOptional());

        useBirthYear = (WsSwitch) findViewById(R.id.year_switch);
        if (splitTimer || r.relayRace()) {
            useBirthYear.setVisibility(View.GONE);
        }
        useBirthYear.setSilent(r.racerBirthYear() && !r.isAgeYobOptional());

        useGender = (WsSwitch) findViewById(R.id.gender_switch);
        useGender.set(r.racerGender());
        customThirdGender = (WsSwitch) findViewById(R.id.thirdgender_switch);
        customThirdGender.set(r.customThirdGender());
        thirdGender = (InputView)findViewById(R.id.third_gender);
        thirdGender.setListener(this);
        thirdGender.setSelection(r.getThirdGender());
        // Custom third-gender text is limited to 15 characters and its short form to 5.
        EditText thirdEv = thirdGender.getSelectionView();
        thirdEv.setInputType(InputType.TYPE_CLASS_TEXT);
        thirdEv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        thirdGenderShort = (InputView)findViewById(R.id.short_gender);
        thirdGenderShort.setListener(this);
        thirdGenderShort.setSelection(r.getThirdGenderShort());
        EditText short3Ev = thirdGenderShort.getSelectionView();
        short3Ev.setInputType(InputType.TYPE_CLASS_TEXT);
        short3Ev.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        useCategory = (WsSwitch) findViewById(R.id.category_switch);
        useCategory.set(r.multiCategory());
        useCheckin = (WsSwitch) findViewById(R.id.checkin_switch);
        useCheckin.set(r.checkInRequired());
        if (splitTimer || r.relayRace()) {
            useCheckin.setVisibility(View.GONE);
        }

        // After the branch for the changed switch, the listener always refreshes the right button,
        // derives the results flags and bib-type visibility, and saves the race.
        onChanged = (buttonView, isChecked) -> {

            Race r1 = theApp.getCurrentRace();
            // Names and bibs can't both be off: turning one off while the other is off turns the
            // other back on. For example, clearing names with bibs off sets bibs on and checks the
            // bib switch.
            if ( useName.isMyButton(buttonView) )
            {
                r1.setUseNames(isChecked);
                if ( ! r1.useNames() && ! r1.useBibs() )
                {
                    r1.setUseBibs(true);
                    useBib.set(true);
                }
            }
            else if ( useBib.isMyButton(buttonView) )
            {
                r1.setUseBibs(isChecked);
                // Without bibs a bib can't serve as chip ID; when bibs come on and the phone
                // scanner is in use, bibs become chip IDs.
                if ( ! r1.useBibs() )
                {
                    r1.setBibIsChipId(false);
                    if ( ! r1.useNames() )
                    {
                        r1.setUseNames(true);
                        useName.set(true);
                    }
                }
                else if (r1.usePhoneScanner() ) {
                    // use chip ID
                    r1.setBibIsChipId(true);
                }
            }
            else if ( useAge.isMyButton(buttonView) )
            {
                setAge(isChecked);
            }
            else if ( useBirthYear.isMyButton(buttonView) )
            {
                setBirthYear(isChecked);
            }
            else if ( useGender.isMyButton(buttonView) )
            {
                // The custom third-gender switch is shown only with gender on, and the text fields
                // only when both are on; the short field copies the long field's visibility.
                r1.setRacerGender(isChecked);
                customThirdGender.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                thirdGender.setVisibility(isChecked && r1.customThirdGender() ? View.VISIBLE:View.GONE);
                thirdGenderShort.setVisibility(thirdGender.getVisibility());
            }
            else if ( customThirdGender.isMyButton(buttonView) )
            {
                r1.setCustomThirdGender(isChecked);
                thirdGender.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                thirdGenderShort.setVisibility(thirdGender.getVisibility());
            }
            else if ( useCategory.isMyButton(buttonView) )
            {
                r1.setMultiCategory(isChecked);
            }
            else if ( useCheckin.isMyButton(buttonView) )
            {
                r1.setCheckInRequired(isChecked);
            }

            // Done after every change because categories, gender and bibs all feed the right
            // button choice.
            updateRightNavButtonText();

            // Results flags follow the category setting: without categories only overall results
            // are on, with categories category results are on.
            if (!r1.multiCategory() )
            {
                r1.setOverallResults(true);
                r1.setCategoryResults(false);
            }
            else
            {
                r1.setCategoryResults(true);
                // split timer shows no overall results with categories
                if ( theApp.isSplitTimer() )
                    r1.setOverallResults(false);
            }

            // update results settings
            r1.setGenderResults(r1.racerGender());

            // The bib type choice is shown only while bibs are used.
            bibType.setVisibility(r1.useBibs() ? View.VISIBLE : View.GONE);
            r1.save(false);
        };

        useName.setOnCheckedChangeListener(onChanged);
        useBib.setOnCheckedChangeListener(onChanged);
        useAge.setOnCheckedChangeListener(onChanged);
        useBirthYear.setOnCheckedChangeListener(onChanged);
        useGender.setOnCheckedChangeListener(onChanged);
        customThirdGender.setOnCheckedChangeListener(onChanged);
        useCategory.setOnCheckedChangeListener(onChanged);
        useCheckin.setOnCheckedChangeListener(onChanged);
    }

    /**
     * Reloads every control from the current race each time the activity starts, so settings saved
     * on other screens appear here; relay races lock the name switch.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Race r = theApp.getCurrentRace();
        updateRightNavButtonText();
        useName.set(r.useNames());
        useName.setEnabled(!r.relayRace());
        useBib.set(r.useBibs());
        bibType.setVisibility(r.useBibs() ? View.VISIBLE : View.GONE);
        bibType.set(! r.isAlphaNumBibs());
        useCategory.set(r.multiCategory());
        useAge.setSilent(r.racerAge() && !r.isAgeYobOptional());
        useBirthYear.setSilent(r.racerBirthYear() && !r.isAgeYobOptional());
        useGender.set(r.racerGender());
        customThirdGender.set(r.customThirdGender());
        customThirdGender.setVisibility(r.racerGender() ? View.VISIBLE:View.GONE);
        thirdGender.setVisibility(r.racerGender() && r.customThirdGender() ? View.VISIBLE:View.GONE);
        thirdGenderShort.setVisibility(thirdGender.getVisibility());
        updateGenders(r);
        useCheckin.set(r.checkInRequired());
        // When a resume path is pending, the next saved screen is opened if it is one of the four
        // this screen can launch; any other entry clears the resume stack.
        if ( theApp.canResume() )
        {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            if ( state.getActivityId().compareTo(HardwareSetup.class.getName()) == 0)
                startActivity(HardwareSetup.class, 0);
            else if ( state.getActivityId().compareTo(ResultOptions.class.getName()) == 0)
                startActivity(ResultOptions.class, 0);
            else if ( state.getActivityId().compareTo(StartList.class.getName()) == 0)
                startActivity(StartList.class, 0);
            else if ( state.getActivityId().compareTo(BibRange.class.getName()) == 0)
                startActivity(BibRange.class, 0);
            else
                theApp.clearResumeStack();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Without a split timer the target is always hardware setup. With a split timer the first
     * match wins: result options when categories or gender are used, the start list once racers
     * exist, the bib list when bibs are used, the name list if it hasn't been shown and
     * showNameList allows it, else the start list. Example: split timer, no categories or gender,
     * 0 racers, bibs on gives bib_list.
     */
    private int rightNavButtonTextId(Race race) {
        int textId = R.string.Hardware;

        if ( !theApp.isSplitTimer()) {
            textId = R.string.Hardware;
        } else if ( theApp.isSplitTimer() && (race.multiCategory() || race.racerGender()) ) {
            textId = R.string.resultoptions;
        } else if ( race.getRacerCount() > 0 ) {
            textId = R.string.start_list;
        } else if ( race.useBibs() ) {
            textId = R.string.bib_list;
        } else if ( !nameListShown && showNameList(race)) {
            textId = R.string.name_list;
        } else {
            textId = R.string.start_list;
        }
        return textId;
    }

    private void updateRightNavButtonText() {
        navBar.setRightButtonText(getString(rightNavButtonTextId(theApp.getCurrentRace())));
    }

    /**
     * Age and birth year exclude each other: a change to age first clears birth year and its
     * switch, and turning age on makes it required rather than optional.
     */
    private void setAge(boolean on)
    {
        Race r = theApp.getCurrentRace();
        if ( r.racerBirthYear() )
        {
            r.setRacerBirthYear(false);
            useBirthYear.set(false);
        }
        r.setRacerAge(on);
        if(on){
            r.setAgeYobOptional(false);
        }
    }

    /**
     * Mirror of setAge: birth year clears age first, and turning it on makes it required.
     */
    private void setBirthYear(boolean on)
    {
        Race r = theApp.getCurrentRace();
        if ( r.racerAge() )
        {
            r.setRacerAge(false);
            useAge.set(false);
        }
        r.setRacerBirthYear(on);
        if(on){
            r.setAgeYobOptional(false);
        }
    }

    /**
     * Opens the name picker with ListType 0, ChoiceMode 2 and the names already on the start list
     * passed as Checked. The picker is created with R.string.name_list, the request code
     * onNamePickerResult checks for.
     */
    private void showNamePicker()
    {
        Race r = theApp.getCurrentRace();
        Intent intent = new Intent(this, NamePicker.class);
        HashMap<String, Object> map = new HashMap<>();
        map.put("ListType", 0);
        map.put("ChoiceMode", 2);
        ArrayList<CharSequence> names = new ArrayList<>();
        r.addStartListNames(names);
        map.put("Checked", names);

        addExtrasFromHash(intent, map);
        NamePicker picker = NamePicker.newInstance(intent, R.string.name_list);
        picker.setListener(this);
        picker.show(getFragmentManager(), "name_picker");
    }

    /**
     * Shows defaults when no custom text is stored: the third entry of the genders array for the
     * name and the f_m string for the short form. Only the views change; the race keeps its empty
     * values.
     */
    private void updateGenders(Race r)
    {
        String [] genders = getResources().getStringArray(R.array.genders);
        thirdGender.setSelection(TextUtils.isEmpty(r.getThirdGender()) ? genders[2] : r.getThirdGender());
        thirdGenderShort.setSelection(TextUtils.isEmpty(r.getThirdGenderShort()) ? getResources().getString(R.string.f_m) : r.getThirdGenderShort());
    }

    @Override
    public void onNamePickerNext(NamePicker picker,int requestCode, Intent data) {
    }

    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode )
        {
            case R.string.name_list:
            {
                // On OK each selected name is added as a racer, then the start list opens.
                if ( resultCode == Activity.RESULT_OK )
                {
                    Race r = theApp.getCurrentRace();
                    nameListShown = true;
                    String[] names = data.getStringArrayExtra("Selected");
                    if ( names != null )
                    {
                        for (String name : names) {
                            r.addRacer(name, null);
                        }
                    }
                    // The label is set to the start list directly, and nameListShown stops
                    // rightNavButtonTextId from offering the name list again.
                    navBar.setRightButtonText(getResources().getString(R.string.start_list));
                    startActivity(StartList.class, 0);
                }
                else if ( ! data.getBooleanExtra("Cancelled", true) )
                {
                    nameListShown = true;
                    navBar.setRightButtonText(getResources().getString(R.string.start_list));
                    startActivity(StartList.class, 0);
                }
            }
            break;
        }
    }

    @Override
    public void onNameAdded(NamePicker picker, String name, int position)
    {
    }

    @Override
    protected void confirmedClicked(long tag) {
        // Only the confirmation tagged 100 acts: it opens the subscription page with the account
        // name and password.
        if(tag == 100){
            UrlNavigator navigator=new UrlNavigator(this);
            navigator.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.update_subscription),getString(R.string.racer));
        }
    }

    @Override
    public void onInputViewDrawableClicked(InputView inputView) {

    }

    /**
     * Trims the entry and shows the trimmed text. The thirdGender view stores the long name and
     * any other input view stores the short one. updateGenders then puts a default back into the
     * view if the result is empty; for example, entering only spaces saves an empty name and shows
     * genders[2].
     */
    @Override
    public void onInputViewDone(InputView inputView, String newText) {
        newText = newText.trim();
        inputView.setSelection(newText);
        Race r = theApp.getCurrentRace();
        if(inputView == thirdGender) {
            r.setThirdGender(newText);
        } else {
            r.setThirdGenderShort(newText);
        }
        r.save(false);
        updateGenders(r);
    }

    /**
     * Cancel drops the edit and shows the stored value again; nothing is saved.
     */
    @Override
    public void onInputViewCancel(InputView inputView) {
        Race r = theApp.getCurrentRace();
        if(inputView == thirdGender) {
            inputView.setSelection(r.getThirdGender());
        } else {
            inputView.setSelection(r.getThirdGenderShort());
        }
    }

    /**
     * Losing focus commits the edit the same way as onInputViewDone; gaining focus does nothing.
     */
    @Override
    public void onInputViewFocusChanged(InputView inputView, boolean focused) {
        if(!focused){
            Race r = theApp.getCurrentRace();
            if(inputView == thirdGender) {
                r.setThirdGender(inputView.getSelection().trim());
            } else {
                r.setThirdGenderShort(inputView.getSelection().trim());
            }
            r.save(false);
            updateGenders(r);
        }
    }
}
