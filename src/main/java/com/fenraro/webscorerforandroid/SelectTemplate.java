/*
 * Shows a six-row menu of ways to set up a race and sends the chosen row to startNextActivity,
 * which opens the matching activity: new race, continue, local start list, local file, web
 * download or peer download. onStart can run that dispatch by itself. When the app has a resume
 * stack, it replays the saved selection. When a race template was handed back, or the "Continue"
 * extra was set, it continues the race, first building a stack toward TimingModeSetup where
 * needed. A peer download goes through Bluetooth permission and discoverable requests, then a
 * BluetoothReceiver dialog, then continueWithTemplate. If a local unfinished race cannot be
 * deleted automatically, showFinishOptionDialog asks the user what to do, and newTemplate holds
 * any pending downloaded race while that dialog is open.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

public class SelectTemplate extends BaseActivity implements BluetoothReceiver.BluetoothReceiverListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Item positions for the menu options
     */
    private final static int NEW_RACE = 0;
    /**
     * These values are the list row positions, because mapPosition returns the position unchanged.
     * They are also the selection stored in saved activity state and replayed in onStart.
     */
    private final static int CONTINUE_RACE = 1;
    private final static int USE_LOCAL_STARTLIST = 2;
    private final static int USE_LOCAL_FILE = 3;
    private final static int DOWNLOAD_FROM_WEB = 4;
    private final static int DOWNLOAD_FROM_PEER = 5;

    /**
     * Request code for the Bluetooth advertise and connect permissions. The storage permission
     * request uses 1, which is also the request code of the discoverable intent handled in
     * onActivityResult.
     */
    private final static int REQUEST_FROM_PER_PERMISSION = 801;

    /**
     * getCount returns MAX_POSITION + 1, so adding a row needs a new constant plus matching cases
     * in getItem, getView and startNextActivity.
     */
    public final static int MAX_POSITION = 5;
    private ListView list;

    /**
     * Set from the "Continue" intent extra and cleared the first time onStart uses it, so a later
     * onStart does not continue again.
     */
    private boolean continueExisting;
    /**
     * Downloaded race waiting while the finish-options dialog is open. discardSaveContinue either
     * navigates to it or deletes it, and then clears it.
     */
    private Race newTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listviewpanel);

        Intent intent = getIntent();
        continueExisting = intent.getBooleanExtra("Continue", false);

        Resources res = getResources();
        navBar.setLeftButtonText(res.getString(R.string.home));
        navBar.hideRightButton(true);
        navBar.setTitle(res.getString(R.string.select_startlist));
        addToolbarHelpBlogAndSettings(null);

        setStatusText(res.getString(R.string.choose_setup_option));
        setGestureHandler();

        list = findViewById(R.id.list);
        TemplateAdapter adapter = new TemplateAdapter();
        list.setAdapter(adapter);
        // The row position goes through mapPosition before dispatch, so the click handler and the
        // adapter agree on which option a row means.
        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            TemplateAdapter adapter1 = (TemplateAdapter) list.getAdapter();
            startNextActivity(adapter1.mapPosition(position));
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ListViewAdapter)list.getAdapter()).dataSetChanged();

        // Resume path: the saved selection is replayed only for activities reached from this menu.
        // For AdvancedSetup, a stored selection of 0 (NEW_RACE) becomes CONTINUE_RACE, so resuming
        // reopens the existing race instead of creating another one.
        if( theApp.canResume() ){
            FenraroApplication.ActivityState lastState = theApp.getNextResumeActivcity();
            int returnOption = lastState.getSelection();
            if( lastState.getActivityId().compareTo(AdvancedSetup.class.getName())==0 ){
                if( returnOption==0 ){
                    returnOption = CONTINUE_RACE;
                }
                startNextActivity(returnOption);
            } else if( lastState.getActivityId().compareTo(RaceArchive.class.getName())==0 ||
                       lastState.getActivityId().compareTo(DownloadRaces.class.getName())==0 ||
                       lastState.getActivityId().compareTo(DocumentBrowser.class.getName())==0 ){
                startNextActivity(returnOption);
            } else {
                // Resume state left by any other activity is not handled here and is discarded.
                theApp.clearResumeStack();
            }
        } else if( theApp.getRaceTemplate()!=null || continueExisting ){
            Race race = theApp.getRaceTemplate();
            // Both flags are reset before dispatching, so the next onStart does not repeat this
            // path.
            continueExisting = false;
            theApp.setRaceTemplate(null);
            if( race!=null && race.getSourceType()==Race.SourceType.StartList &&
                    (race.getTimingMode()== Race.TimingMode.SplitTime ||
                     race.isSynchOn() ||
                     race.getRole()!= Race.DeviceRole.Standalone )){
                //
                // For split time timing, we need to use the TimingModeSetup activity to
                // configure the timing race, so build an activity stack to
                // get there. We only want this stack to return us to this point.
                //
                theApp.buildActivityStackForActivity(TimingModeSetup.class, race,null);
                // The stack built toward TimingModeSetup is loaded as the resume stack. The live
                // activity stack is then emptied and this activity is pushed with NEW_RACE as its
                // only entry.
                theApp.loadResumeStack();
                theApp.clearActivityStack();
                theApp.pushActivityState(SelectTemplate.class.getName(),NEW_RACE);
                //
                // Continue as if we had launched from this activity
                //
            }
            // Every branch ends in CONTINUE_RACE. The template was cleared above, so continuing
            // works on the app's current race.
            startNextActivity(CONTINUE_RACE);
        }
    }

    private void startNextActivity(int returnOption) {
        // For pro users without a split subscription, any choice other than continuing resets the
        // pro split timer to the value encoded from false.
        if( returnOption!=CONTINUE_RACE && theApp.isPro() ){
            if( !theApp.isSplitSubscription() ){
                theApp.setProSplitTimer(theApp.encodeProSplitMode(false));
            }
        }
        switch (returnOption) {
        case NEW_RACE:
            newTemplate = null;
            Race currentRace = theApp.getCurrentRace();
            // If the current race is local and not completed (has no results)
            // and cannot simply be deleted, let the user decide what to do with it
            if (currentRace != null && currentRace.isRace() &&
                    currentRace.isLocal() && !currentRace.completed()) {
                if( !theApp.maybeDeleteCurrentRace(currentRace)) {
                    // Give the user a choice what to do with existing race
                    showFinishOptionDialog();
                    return;
                }
            }
            theApp.setCurrentRace(Race.createNewRace());
            // Racer.timingAccuracy is static and shared by all racers, so it is set from the new
            // race before setup begins.
            Racer.timingAccuracy = theApp.getCurrentRace().getAccuracy();
            theApp.saveCurrentRaceId(theApp.getCurrentRace());
            HashMap<String,Object> params = new HashMap<>();
            params.put("NewRace",true);
            startActivity(AdvancedSetup.class, returnOption, params);
            break;
        case CONTINUE_RACE:
            // A missing, series or completed current race cannot be continued, so the first
            // unfinished race in the database is loaded instead. A result of 0 means there is
            // none, and a new race is started.
            if( theApp.getCurrentRace()==null || theApp.getCurrentRace().isSeries() || theApp.getCurrentRace().completed() ){
                long lastUnfinishedRace = theApp.getDatabase().getFirstUnfinishedRace();
                if( lastUnfinishedRace!=0 ){
                    Race race = theApp.getDatabase().getRaceById(lastUnfinishedRace, 127);
                    theApp.setCurrentRace(race);
                    theApp.saveCurrentRaceId(race);
                    startActivity(AdvancedSetup.class, returnOption);
                } else {
                    startNewRace();
                }
            } else if (theApp.getCurrentRace().isSelfTimed()) {
                // A self-timed current race is deleted rather than continued, and a new race is
                // started in its place.
                Log.d("STMPL",String.format("Delete self-timed race:%s", theApp.getCurrentRace().getName() ));
                theApp.deleteCurrentRace(false);
                startNewRace();
            } else {
                startActivity(AdvancedSetup.class, returnOption);
            }

            break;
        case USE_LOCAL_STARTLIST:
            HashMap<String,Object> params2 = new HashMap<String,Object>();
            params2.put("UseAsTemplate",Race.UseAs.Template.toInteger());
            startActivity(RaceArchive.class, returnOption, params2);
            break;
        case USE_LOCAL_FILE:
            // Below Android 11 the document browser needs WRITE_EXTERNAL_STORAGE. The request uses
            // code 1, and onRequestPermissionsResult comes back into this case when the permission
            // is granted.
            if( Build.VERSION.SDK_INT<Build.VERSION_CODES.R ) {
                int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    startActivity(DocumentBrowser.class, returnOption);
                }
            } else {
                startActivity(DocumentBrowser.class, returnOption);
            }
            break;
        case DOWNLOAD_FROM_WEB:
            HashMap<String,Object> params3 = new HashMap<String,Object>();
            params3.put("UseAsTemplate",Race.UseAs.Template.toInteger());
            startActivity(DownloadRaces.class, returnOption, params3);
            break;
        case DOWNLOAD_FROM_PEER:
            // Check that Bluetooth is available
            if( BluetoothManager.bluetoothAvailable() ) {
                // Android 12 requires permissions to set "Discoverable" mode
                if( Build.VERSION.SDK_INT<Build.VERSION_CODES.S ||
                        requestBluetoothPermissions(REQUEST_FROM_PER_PERMISSION,
                                new String[]{Manifest.permission.BLUETOOTH_ADVERTISE,
                                Manifest.permission.BLUETOOTH_CONNECT}) ){
                    // On Android 12 and later this request is made only when
                    // requestBluetoothPermissions returns true. The REQUEST_FROM_PER_PERMISSION
                    // branch of onRequestPermissionsResult makes the same request when a grant
                    // arrives. Request code 1 makes onActivityResult open the receiver dialog.
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    startActivityForResult(discoverableIntent, 1);
                }
            }
            break;
        }
    }

    /**
     * Unlike the NEW_RACE case, this clears the resume stack, skips the unfinished-race check and
     * leaves Racer.timingAccuracy unchanged before opening AdvancedSetup with the NewRace flag.
     */
    private void startNewRace(){
        theApp.clearResumeStack();
        theApp.setCurrentRace(Race.createNewRace());
        theApp.saveCurrentRaceId(theApp.getCurrentRace());
        HashMap<String, Object> params = new HashMap<>();
        params.put("NewRace", true);
        startActivity(AdvancedSetup.class, NEW_RACE, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The discoverable requests in this activity are started with code 1. A cancelled request
        // stops here; any other result opens the peer receiver dialog.
        super.onActivityResult(requestCode, resultCode, data);

        // Do nothing if user did not authorise switching Bluetooth ON
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // For Bluetooth peer to peer exchange only
        if( requestCode==1 ) {
            p2pExchange();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // grantAll ends true only when every entry is granted; for example {GRANTED, DENIED} stops
        // at the second entry with false. An empty array leaves it false.
        boolean grantAll = false;
        for( int grantResult : grantResults ){
            grantAll = grantResult == PackageManager.PERMISSION_GRANTED;
            if( !grantAll ){
                break;
            }
        }

        switch (requestCode) {
        case 1:
            // If request is granted
            if (grantAll) {
                // This comes back into the USE_LOCAL_FILE case, which now finds the permission
                // granted and opens the document browser.
                startNextActivity(USE_LOCAL_FILE);
            } else {
                Toast.makeText(this,getString(R.string.write_extstorage_permission_denied),Toast.LENGTH_LONG).show();
            }
            break;
        case REQUEST_FROM_PER_PERMISSION:
            // If request is granted
            if (grantAll) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                startActivityForResult(discoverableIntent, 1);
            } else {
                Toast.makeText(this,getString(R.string.bluetooth_permission_denied),Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    // ================================================== Peer-to-peer exchange Methods ==================================
    // Show a dialog that manages receiving a start list over Bluetooth from a peer
    // device. When the transfer finishes, onReceiveCompleted() is called.
    private void p2pExchange() {
        BluetoothReceiver bluetoothReceiver = BluetoothReceiver.newInstance(getString(R.string.download_via_bt), 0, Race.UseAs.Template);
        showDialog(bluetoothReceiver,"Bluetoothreceiver",false);
    }

    @Override
    public Activity getActivity(BluetoothReceiver receiver) {
        return this;
    }
    @Override
    public void onDialogNegativeClick(BluetoothReceiver receiver) {}
    @Override
    public void onReceiveCompleted(BluetoothReceiver receiver, Object object) {
        // A null object means nothing was received, and the method returns without changing
        // anything.
        if (object == null) {
            return;
        }

        Race race = (Race) object;
        if (race.completed()) {
            // an archived race
            race.restart(race.isRace());
        }

        // From here this needs to be treated a race being timed, not a start list
        // that's been downloaded from peer - set type to Race
        race.setObjectType(RaceHeader.ObjectType.Race);
        race.setPeerDownloaded(false);
        if( race.getTimingMode()== Race.TimingMode.SplitTime ) {
            // No recorded laps for a split time
            race.setRecordedLaps(null);
            race.setRecordRaceStart(false);
        }

        // Save downloaded file to reuse like local file
        race.save(false);

        // Set race template
        if (race.getTimingMode()!= Race.TimingMode.SplitTime && !race.isSynchOn() &&
                race.anyDNSRacers()) {
            // Only races that are not split time and not synchronised, and that have DNS racers,
            // ask whether to keep the DNS entries. All others go straight on.
            showClearKeepDNSOptionDialog(race);
        } else {
            continueWithTemplate(race);
        }
    }

    /**
     *
     * @param race the downloaded race which will become the Timing template
     *             after any existing timing race is dealt with
     */
    private void continueWithTemplate(Race race){
        Race currentRace = theApp.getCurrentRace();
        if (currentRace != null && currentRace.isRace() &&
                currentRace.isLocal() && !currentRace.completed()){
            // This is the same unfinished-local-race check as in NEW_RACE. When the race can't be
            // removed automatically, the download waits in newTemplate for discardSaveContinue.
            if( !theApp.maybeDeleteCurrentRace(currentRace) ) {
                // present finish options dialog and on exit go to CONTINUE_RACE
                // if race is non null
                newTemplate = race;
                // showFinishOptionDialog returns false when the activity is finishing or
                // destroyed. No dialog will then consume the pending race, so it is cleared here.
                if( !showFinishOptionDialog() ){
                    newTemplate = null;
                }
                return;
            }
        }
        navigateToNextActivity(race);
    }

    /**
     * Items of R.array.dns_options: 0 clears every DNS mark and continues, 1 continues and keeps
     * them, and any later item deletes the downloaded race that onReceiveCompleted saved.
     */
    private void showClearKeepDNSOptionDialog(final Race race) {
        if( isFinishing() || isDestroyed() ){
            return;
        }
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = res.getString(R.string.keep_dns);
        TextView titleView = new TextView(this);
        titleView.setPadding(10,5,5,5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        titleView.setText(title);
        builder.setCustomTitle(titleView);

        builder.setItems(R.array.dns_options, (DialogInterface dialog, int which) -> {
            if( race!=null ){
                if( which <= 1) {
                    if (which == 0) {
                        race.clearAllDNS();
                    }
                    continueWithTemplate(race);
                } else {
                    Log.d("CKDNS","Canceled, delete downloaded race");
                    Race.deleteRace(race);
                }
            }
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        // Touches outside the dialog do not dismiss it, so the user has to pick an item.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    //========================================================================================================
    /**
     * We have an existing race for which we do not have any results. The user
     * has to decide whether they want to delete this race or save it
     * as a startlist to use again for timing, or continue with it.
     */
    public boolean showFinishOptionDialog() {
        if(isDestroyed() || isFinishing() ){
            return false;
        }

        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = res.getString(R.string.discard_continue_race);
        TextView titleView = new TextView(this);
        titleView.setPadding(10,5,5,5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        // The title resource is a format string, filled in with the current race's name.
        titleView.setText(String.format(title,theApp.getCurrentRace().getRaceName()));
        builder.setCustomTitle(titleView);

        builder.setItems(R.array.existing_race_option, (DialogInterface dialog, int item) -> {
            // Items 0 to 3 are handled by discardSaveContinue. Any later item only dismisses the
            // dialog.
            if( item <= 3 ){
                discardSaveContinue(item);
            }
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        return true;
    }

    /**
     * Item 0 deletes the current race and item 1 saves it as a start list; both then go to the
     * pending template or to a fresh race. Items 2 and 3 keep the current race and delete any
     * pending template. Item 2 opens AdvancedSetup without the NewRace flag, and item 3 stays on
     * this screen.
     */
    private void discardSaveContinue(int item){

        HashMap<String, Object> params = null;

        if( item==0 || item==1 ){
            if( item==0 ){
                // Just delete existing race
                theApp.deleteCurrentRace(false);
            } else {
                // Save existing race as startlist
                Race race = theApp.getCurrentRace();
                race.setObjectType(RaceHeader.ObjectType.Startlist);
                race.finish();
            }

            if( newTemplate!= null){
                // A pending downloaded race takes the place of creating a new one. It is cleared
                // after navigation so a later dialog cannot reuse it.
                navigateToNextActivity(newTemplate);
                newTemplate = null;
                return;
            }

            // Create a new race
            Race currentRace = Race.createNewRace();
            theApp.setCurrentRace(currentRace);
            theApp.saveCurrentRaceId(currentRace);
            params = new HashMap<>();
            params.put("NewRace", true);
        } else if( newTemplate!=null ){
            Race.deleteRace(newTemplate);
        }
        newTemplate = null;
        // params is still null for items 2 and 3, so item 2 opens AdvancedSetup on the existing
        // race.
        if( item!=3 ) {
            startActivity(AdvancedSetup.class, NEW_RACE, params);
        }
    }

    /**
     * Split-time, synchronised or non-standalone templates become the current race and go through
     * TimingModeSetup by way of a rebuilt resume stack. Any other template, including null, is
     * stored as the race template, and control returns to the main activity.
     */
    private void navigateToNextActivity(Race newTemplate){
        if( newTemplate != null &&
                (newTemplate.getTimingMode() == Race.TimingMode.SplitTime ||
                newTemplate.isSynchOn() ||
                newTemplate.getRole()!= Race.DeviceRole.Standalone)){
            //
            // For split time timing, we need to use the TimingModeSetup activity to
            // configure the timing race, so build an activity stack to
            // get there. We only want this stack to return us to this point.
            //
            theApp.clearCurrentRace();
            theApp.setCurrentRace(newTemplate);
            theApp.saveCurrentRaceId(newTemplate);
            theApp.buildActivityStackForActivity(TimingModeSetup.class, newTemplate, null);
            theApp.loadResumeStack();
            theApp.clearActivityStack();
            theApp.pushActivityState(SelectTemplate.class.getName(),NEW_RACE);
            // With the template now the current race, CONTINUE_RACE opens AdvancedSetup on it,
            // unless the race is a series, completed or self-timed.
            startNextActivity(CONTINUE_RACE);
        } else {
            theApp.setRaceTemplate(newTemplate);
            returnToMainActivity();
        }
    }

    /**
     * Builds the six menu rows. Each row gets a label and an icon chosen by the option constant
     * its position maps to.
     */
    public class TemplateAdapter extends ListViewAdapter {
        public TemplateAdapter() {
            super();
        }

        /**
         * Positions equal the option constants. The click listener, getItem and getView all
         * translate positions through this method.
         */
        public int mapPosition(int position) {
            return position;
        }

        public int getCount() {
            // Six rows, for positions 0 to 5. getItem returns null only outside that range.
            return MAX_POSITION + 1;
        }

        public Object getItem(int position) {
            Resources res = getResources();
            switch (mapPosition(position)) {
            case NEW_RACE:
                return res.getString(R.string.newstartlist);
            case CONTINUE_RACE:
                return res.getString(R.string.continuerace);
            case USE_LOCAL_STARTLIST:
                return res.getString(R.string.uselocaltemplate);
            case USE_LOCAL_FILE:
                return res.getString(R.string.uselocalfile);
            case DOWNLOAD_FROM_WEB:
                return res.getString(R.string.downloadfromweb);
            case DOWNLOAD_FROM_PEER:
                return res.getString(R.string.startlistfrompeer);
            default:
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused, and only a missing row is inflated. Label and icon are set
            // again every time, because a recycled row still shows another position's content.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.listrow, parent, false);
            }

            TextView textView = rowView.findViewById(R.id.rowview);
            textView.setText((String)getItem(position));
            ImageView imageView = rowView.findViewById(R.id.rowimage);
            switch (mapPosition(position)) {
            case NEW_RACE:
                imageView.setImageResource(R.drawable.newrace);
                break;
            case CONTINUE_RACE:
                imageView.setImageResource(R.drawable.raceinmemory);
                break;
            case USE_LOCAL_STARTLIST:
                imageView.setImageResource(R.drawable.myresults);
                break;
            case USE_LOCAL_FILE:
                imageView.setImageResource(R.drawable.localfile);
                break;
            case DOWNLOAD_FROM_WEB:
                imageView.setImageResource(R.drawable.racedownload);
                break;
            case DOWNLOAD_FROM_PEER:
                imageView.setImageResource(R.drawable.nearby);
                break;
            }
            return rowView;
        }
    }
}
