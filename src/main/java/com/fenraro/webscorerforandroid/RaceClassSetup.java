/*
 * Manages a screen where a race's distances or categories are picked, renamed and deleted, with
 * subclasses supplying the race-specific storage through the abstract methods. getRaceClasses
 * fills the shared objects list either with the race's own entries (checked and linked to their
 * RaceClass) or, when the race has none, with the global name list, where tapping a row checks or
 * unchecks it and calls addObject or removeObject. init must run after onCreate, and it wires the
 * nav button, toolbar, list header and adapter around that list. toggleEditMode switches row
 * layouts and toolbar buttons, and renames flow from EditDialog, the keyboard or NamePicker into
 * updateObject. Deletion collects rows in deleteList through the bottom control dialog, asks for
 * confirmation and then deletes inside one database transaction.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Subclasses pick the data through objectType: 3 uses the distance strings and the Distance lap
 * columns, and any other value uses the category strings.
 */
public abstract class RaceClassSetup extends BaseActivity implements
        NamePicker.NamePickerListener,
        EditDialog.EditDialogListener {

    /**
     * The list carries a header row at position 0, so item positions are one higher than indexes
     * into objects.
     */
    protected ListView listView;

    /**
     * Set only while the delete-selection dialog is open; isControlDialogOpen tests it for null,
     * and closeDialog resets it.
     */
    protected ControlDialog controlDialog;
    /**
     * Layout view reused as the control dialog each time openDeleteControlDialog runs.
     */
    protected ControlDialog dlgFrame;
    /**
     * Toolbar ids returned by addToolbarButton; a value of zero means the button is not currently
     * held.
     */
    protected int editButton;
    protected int deleteButton;
    protected int deleteAllButton;
    /**
     * True while in edit mode; it selects the editable row layout and changes what row taps do.
     */
    protected boolean edit;
    protected boolean reinit;
    /**
     * Chooses between the EditDialog and the soft keyboard for a newly added row; onCreate sets it
     * to true.
     */
    private boolean useDialog;
    protected int objectType;
    protected boolean globalList;
    /**
     * Nav bar text and visibility saved on entering edit mode and restored on leaving it.
     */
    private String leftNavText;
    private String rightNavText;
    private int rightNavVisibility;
    private View headerView;
    /**
     * The single row whose red X was tapped in edit mode; its arrow image becomes an immediate
     * delete button.
     */
    protected NameObject deleteNameObject;
    /**
     * Edit field focused in edit mode, so its text can be committed before a new row is added.
     */
    private EditText focusText;
    /**
     * Index of a row to open for editing on its next getView, or -1 for none.
     */
    private int focusRow;
    protected ArrayList<NameObject> objects;
    /**
     * Rows marked in the delete-selection dialog, kept until confirmation, cancel or a clearing
     * close.
     */
    protected ArrayList<NameObject> deleteList;
    protected RaceClassListAdapter listAdapter;

    /**
     * Tags passed to showConfirmDialog and handed back to confirmedClicked or
     * cancelConfirmClicked.
     */
    private final static int CONFIRM_DELETE_ALL_DISTANCES = 1;
    private final static int CONFIRM_DELETE_ALL_CATEGORIES = 2;
    private final static int CONFIRM_DELETE_DISTANCES = 3;
    private final static int CONFIRM_DELETE_CATEGORIES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDialog = true;
        focusRow = -1;
        deleteList = new ArrayList<>(10);
    }

    /**
     * Builds objects from the race's entries, or from the global name list when the race has none,
     * and sets globalList to match.
     */
    protected void getRaceClasses(int objectType) {
        //Get list of distances or categories for the current race.
        ArrayList<RaceClass> raceObjects = getRaceObjects(objectType);
        if (raceObjects.size() == 0) {
            //There are no distances or categories associated with
            //the current race.  Get the global list of distances or categories.
            objects = theApp.getDatabase().getNames(objectType);
            globalList = true;
        } else {
            objects = new ArrayList<>(raceObjects.size());
            for (RaceClass obj : raceObjects) {
                NameObject nameObject = new NameObject(obj.getName(), objectType);
                // Race entries start checked so their rows show an active arrow, and onClickArrow
                // counts them as selected names.
                nameObject.setChecked(true);
                nameObject.setObject(obj);
                objects.add(nameObject);
            }
            globalList = false;
        }
        // Rows are ordered with the numeric option of NameObjectComparator; toggleEditMode sorts
        // again with the same option.
        Collections.sort(objects, new NameObjectComparator(NameObjectComparator.CompareOption.NumericCompare));
        // The toolbar is rebuilt because addEditButtons adds a Delete button only for a non-empty
        // race list.
        deleteEditButtons();
        addEditButtons();
    }

    /**
     * The click listener is set before getRaceClasses, which fills objects before the adapter
     * reads them, and the header is added before setAdapter.
     */
    public void init(int objType) {
        objectType = objType;

        setLeftButtonOnClickListener(v -> {
            // Outside edit mode the left button only closes an open delete dialog, clearing its
            // selection.
            if (!edit) {
                if (isControlDialogOpen()) {
                    closeDialog(true, true);
                }
                return true;
            }

            if (isBackClicked()) {
                toggleEditMode();
            } else {
                // Commit the name being typed first so it is kept when the list redraws with the
                // new row.
                if (focusText != null) {
                    imeActionDone(focusText);
                }
                addNewRow();
            }
            return false;
        });
        addToolbarHelpBlogAndSettings(null);
        addEditButtons();
        getRaceClasses(objType);

        listView = (ListView) findViewById(R.id.objects);
        headerView = getHeaderView(listView);

        listView.addHeaderView(headerView, null, false);
        listAdapter = new RaceClassListAdapter();

        // The header and footer lists passed here are empty; the header view was already
        // registered on the ListView.
        HeaderViewListAdapter hva = new HeaderViewListAdapter(
                new ArrayList(), new ArrayList(), listAdapter);

        listView.setAdapter(hva);

        // Set up click listener
        listView.setOnItemClickListener((parent, clicked, position, id) -> {
            // Position 0 is the header; the remaining positions map to objects at position - 1, so
            // position 3 reads objects.get(2).
            if (position == 0) {
                return;
            }
            if (!isControlDialogOpen()) {
                // A race list ignores row taps outside the delete dialog; only a global list
                // toggles checks.
                if (!globalList) return;

                // Tapping another row cancels a pending single-row delete.
                if (edit && deleteNameObject != null) {
                    deleteNameObject = null;
                    listAdapter.dataSetChanged();
                }

                NameObject obj = objects.get(position - 1);
                obj.toggle();

                // The check image is updated in place and the adapter is then refreshed.
                ImageView rowImage = (ImageView)clicked.findViewById(R.id.rowimage);
                if (obj.isChecked()) {
                    addObject(obj);
                    rowImage.setVisibility(View.VISIBLE);
                } else {
                    removeObject(obj);
                    rowImage.setVisibility(View.INVISIBLE);
                }
            } else {
                // While the delete dialog is open, a tap adds the row to or removes it from
                // deleteList, and getView shows a red X for members.
                NameObject nameObject = objects.get(position - 1);
                if (deleteList.contains(nameObject)) {
                    deleteList.remove(nameObject);
                } else {
                    deleteList.add(nameObject);
                }
            }
            listAdapter.dataSetChanged();
        });

        dlgFrame = (ControlDialog)findViewById(R.id.controldlg);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Once the race has entries of this screen's type, a global list still on screen is
        // trimmed to its checked names and becomes the race list.
        if (globalList && getRaceObjects(objectType).size() > 0) {
            switchToRaceList();
            listAdapter.dataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores whether the global list is on screen under the key "GlobalList".
        savedInstanceState.putBoolean("GlobalList", globalList);
    }

    @Override
    public void onNamePickerResult (int id, int resultCode, Intent data) {
        // R.id.rowimage is the request id onClickArrow passes to NamePicker, and "Tag" holds the
        // objects index it stored.
        if (resultCode == Activity.RESULT_OK && id == R.id.rowimage) {
            // Get the name
            String name = data.getStringExtra("Selection");
            if (name == null) return;

            // Get the tag indicating the object row
            int itemNum = data.getIntExtra("Tag", -1);
            // A missing Tag yields -1 and the result is ignored.
            if (itemNum < 0) return;

            updateObject(objects.get(itemNum), name);
            listAdapter.dataSetChanged();
        }
    }

    /**
     * Adapter over objects; positions here are zero-based because the header wrapper handles the
     * offset.
     */
    public class RaceClassListAdapter extends ListViewAdapter {

        public int getCount() {
            return objects.size();
        }

        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated fresh on each call, so listeners and visibility always start from
            // the layout defaults.
            LayoutInflater inflater = getLayoutInflater();
            View newView;

            if (edit) {
                newView = inflater.inflate(R.layout.distance_editrow, parent, false);
            } else {
                newView = inflater.inflate(R.layout.distancerow, parent, false);
            }

            // Get name object
            NameObject nameObj = (NameObject)getItem(position);

            final TextView text = (TextView)newView.findViewById(R.id.rowview);
            text.setText(nameObj.getName());
            text.setTag(nameObj);

            if (!edit) {
                Race theRace = theApp.getCurrentRace();
                TextView lapCountView = (TextView)newView.findViewById(R.id.lapview);
                ImageView lapImage = (ImageView)newView.findViewById(R.id.lapimage);
                // Lap columns appear only for distances in a multi-lap race; otherwise both views
                // are removed from the layout.
                if (objectType == 3 && theRace.multiLap()) {
                    lapCountView.setText("-");

                    // A global distance may not be associated with a distance in the race.
                    if (nameObj.getObject() != null) {
                        // Shows "TBD" when both the race and this distance are time-limited,
                        // otherwise the distance's lap count.
                        if (theRace.timeLimited() && ((Distance) nameObj.getObject()).isTimeLimited()) {
                            lapCountView.setText("TBD");
                        } else {
                            lapCountView.setText(String.format("%d", ((Distance) nameObj.getObject())._getLapCount()));
                        }
                    }
                    lapCountView.setTag(nameObj);

                    // A global distance may not be associated with a distance in the race.
                    if (nameObj.getObject() != null) {
                        lapImage.setOnClickListener(v -> onClickLapArrow(v));
                        lapImage.setTag(nameObj);
                    } else {
                        lapImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    lapCountView.setVisibility(View.GONE);
                    lapImage.setVisibility(View.GONE);
                }
            }

            ImageView imageView = (ImageView)newView.findViewById(R.id.rowimage);
            ImageView redXImageView = (ImageView)newView.findViewById(R.id.redx);

            if (imageView != null) {
                imageView.setTag(nameObj);
            }

            // A row marked for deletion swaps its arrow for the red X image.
            if (deleteList.contains(nameObj)) {
                if (imageView != null) imageView.setVisibility(View.GONE);
                if (redXImageView != null) redXImageView.setVisibility(View.VISIBLE);
            } else {
                if (imageView != null) {
                    // The arrow opens the name picker only for checked rows or in edit mode, and
                    // never while the delete dialog is open.
                    if ((nameObj.isChecked() || edit) && !isControlDialogOpen()) {
                        imageView.setOnClickListener(v -> onClickArrow(v));
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (edit) {
                ImageView redx = (ImageView)newView.findViewById(R.id.delimage);
                if (redx != null) {
                    redx.setTag(nameObj);
                    // The delete icon toggles deleteNameObject, so at most one row is pending
                    // deletion at a time.
                    redx.setOnClickListener(v -> {
                            NameObject obj = (NameObject) v.getTag();
                            if (obj == deleteNameObject) {
                                deleteNameObject = null;
                            } else {
                                deleteNameObject = obj;
                            }
                            listAdapter.dataSetChanged();
                    });
                }

                // For the pending row the arrow becomes a red X that deletes at once, without a
                // confirmation dialog.
                if (nameObj == deleteNameObject) {
                    ImageView rowImageView = (ImageView)newView.findViewById(R.id.rowimage);
                    if (rowImageView != null) {
                        rowImageView.setImageResource(R.drawable.redx);
                        rowImageView.setTag(deleteNameObject);
                        rowImageView.setOnClickListener(v -> {
                                deleteObject(deleteNameObject);
                                deleteNameObject = null;
                                listAdapter.dataSetChanged();
                        });
                    }
                }

                // Tracks the focused field so imeActionDone and the add button can commit it.
                text.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        focusText = (EditText) v;
                    } else {
                        if (focusText == v) {
                            focusText = null;
                        }
                    }
                });
                text.setOnEditorActionListener((v, actionId, event) -> {
                    // IME_NULL is included so the Enter key from a hardware keyboard also commits
                    // the name.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        EditText dist = (EditText)v;
                        imeActionDone(dist);
                    }
                    return false;
                });

                // Names are limited to 40 characters, the same limit given to EditDialog.
                InputFilter[] fa = new InputFilter[1];
                fa[0] = new InputFilter.LengthFilter(40);
                text.setFilters(fa);
                // Tapping the name cancels a pending delete on that row; otherwise it opens the
                // rename dialog.
                text.setOnClickListener(v -> {
                        NameObject obj = (NameObject) v.getTag();
                        if (edit && obj == deleteNameObject) {
                            deleteNameObject = null;
                            listAdapter.dataSetChanged();
                        } else {
                            showEditDialog(obj);
                        }
                });

                // focusRow is consumed once and reset to -1 so later redraws do not reopen the
                // editor.
                if (position == focusRow) {
                    if (useDialog) {
                        showEditDialog(nameObj);
                    } else {
                        showSoftKeyboard(text);
                    }
                    focusRow = -1;
                }
            }
            return newView;
        }

        /**
         * Passes the row's index in objects so onEditDialogPositiveClick can find the row again;
         * an IllegalStateException from show, raised when the state was already saved, is
         * swallowed and no dialog appears.
         */
        private void showEditDialog(NameObject obj) {
            if (!isFinishing()) {
                String title = getResources().getString(R.string.editname);
                EditDialog newFragment = EditDialog.newInstance(
                        title, objects.indexOf(obj), obj.getName());
                newFragment.setListener(RaceClassSetup.this);

                newFragment.setMaxLength(40);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.addToBackStack(null);

                // Create and show the dialog.
                try {
                    newFragment.show(ft, "editdialog");
                } catch (IllegalStateException e) {}
            }
        }

        private void showSoftKeyboard(TextView view) {
            view.requestFocus();
            // The soft keyboard is requested only when no hardware keyboard is present.
            if (!RaceUtils.hasHardwareKeyboard()) {
                // Open soft keyboard
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, 0);
                }
            }
        }
    }

    /**
     * Entering edit mode first trims a global list to its checked names, because editing works on
     * race entries. Leaving it drops rows still unnamed and reloads if none remain; both paths
     * then re-sort, redraw and report the new state through onClickEdit.
     */
    protected void toggleEditMode() {
        edit = !edit;
        if (edit) {
            if (globalList) {
                switchToRaceList();
            }
            leftNavText = navBar.getLeftButtonText();
            rightNavText = navBar.getRightButtonText();
            rightNavVisibility = navBar.getRightButtonVisibility();
            navBar.setLeftButtonText("");
            navBar.setLeftButtonImage(R.drawable.nav_add);
            navBar.hideRightButton(false);
            navBar.createRightDoneButton();
            deleteEditButtons();
            // Delete All is offered only when there is at least one row.
            if (objects.size() > 0) {
                addDeleteAllButton();
            }
            // The lap column heading is hidden while editing, since edit rows have no lap columns.
            TextView lapCount = (TextView)headerView.findViewById(R.id.lapview);
            lapCount.setVisibility(View.INVISIBLE);
            ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager(), () -> {});
        } else {
            // Any pending single-row delete is dropped when edit mode ends.
            deleteNameObject = null;
            navBar.setDefaultImages();
            navBar.setLeftButtonText(leftNavText);
            navBar.setRightButtonText(rightNavText);
            navBar.hideRightButton(rightNavVisibility != View.VISIBLE);
            if (deleteAllButton != 0) {
                deleteToolbarButton(deleteAllButton);
                deleteAllButton = 0;
            }
            addEditButtons();
            // Loops backward so removing index i does not shift rows not yet checked.
            for (int i = objects.size()-1; i >= 0; --i) {
                NameObject obj = objects.get(i);
                if (obj.getName().isEmpty()) {
                    objects.remove(i);
                }
            }
            // Set Lap Count visibility in header view
            TextView lapCount = (TextView)headerView.findViewById(R.id.lapview);
            if (objectType == 3) {
                int visibility = theApp.getCurrentRace().multiLap() ? View.VISIBLE : View.INVISIBLE;
                lapCount.setVisibility(visibility);
            }
            ActivitySwitcher.animationInReverse(findViewById(R.id.container), getWindowManager(), () -> {});
            if (objects.size() == 0) {
                getRaceClasses(objectType);
                globalList = true;
            }
        }
        Collections.sort(objects, new NameObjectComparator(NameObjectComparator.CompareOption.NumericCompare));
        listAdapter.dataSetChanged();
        onClickEdit(edit);
    }

    /**
     * onClickEdit receives the new edit state at the end of toggleEditMode, and getRaceObjects
     * returns the race's entries, where an empty list selects the global list.
     */
    public abstract void onClickEdit(boolean edit);
    /**
     * addObject and removeObject link or unlink a row from the race; they are called on check
     * changes, in updateObject and in deleteObject.
     */
    public abstract void addObject(NameObject obj);
    public abstract void removeObject(NameObject obj);
    public abstract ArrayList<RaceClass> getRaceObjects(int objectType);

    /**
     * Delete appears only for a non-empty race list; when the dialog is already open, its handler
     * clears the selection and closes it instead.
     */
    public void addEditButtons() {
        if (!globalList && objects != null && objects.size() > 0) {
            deleteButton = addToolbarButton("deleteracer",
                    getString(R.string.delete), v -> {
                        if (!isControlDialogOpen()) {
                            openDeleteControlDialog();
                        } else {
                            deleteList.clear();
                            listAdapter.dataSetChanged();
                            closeDialog(true, false);
                        }
                    });
        }
        editButton = addToolbarButton("edit_tb",
                getString(R.string.edit), v -> toggleEditMode());
    }

    /**
     * The ids are zeroed so later code sees the buttons as gone.
     */
    private void deleteEditButtons() {
        deleteToolbarButton(editButton);
        editButton = 0;
        deleteToolbarButton(deleteButton);
        deleteButton = 0;
    }

    /**
     * The confirmation tag follows objectType, and both Delete All tags end in clearObjects.
     */
    public void addDeleteAllButton() {
        deleteAllButton = addToolbarButton("deleteall",
                getString(R.string.delete_all), v -> {
            if (objectType == 3) {
                showConfirmDialog(getResources().getString(R.string.delete_all_distances),
                        CONFIRM_DELETE_ALL_DISTANCES);
            } else {
                showConfirmDialog(getResources().getString(R.string.delete_all_categories),
                        CONFIRM_DELETE_ALL_CATEGORIES);
            }
        });
    }

    /**
     * Does nothing if already open. With rows selected, the button closes the dialog but keeps
     * deleteList, then asks for confirmation using the plural noun for the count; with none
     * selected, it behaves as cancel.
     */
    public void openDeleteControlDialog() {
        if (controlDialog != null) return;

        Resources resources = getResources();
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(7);
        if (objectType == 4) {
            controlDialog.setTitle(resources.getString(R.string.delete_categories_title));
        } else {
            controlDialog.setTitle(resources.getString(R.string.delete_distances_title));
        }
        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(final int index, ControlButton button) {
                if (!deleteList.isEmpty()) {
                    String title = resources.getQuantityString(R.plurals.category, deleteList.size());
                    int confirmType = CONFIRM_DELETE_CATEGORIES;
                    if (objectType == 3) {
                        title = resources.getQuantityString(R.plurals.distance, deleteList.size());
                        confirmType = CONFIRM_DELETE_DISTANCES;
                    }

                    closeDialog(true, false);
                    showConfirmDialog(
                            String.format(resources.getString(R.string.confirm_delete_selected), title),
                            confirmType, getString(R.string.Yes), getString(R.string.No));
                } else {
                    onCancelClick();
                }
            }

            public void onLongClick(final int index, ControlButton button) {}

            public void onCancelClick() {
                deleteList.clear();
                listAdapter.dataSetChanged();
                closeDialog(true, false);
            }
        });

        ControlButton button = controlDialog.addButton(
                18,
                resources.getString(R.string.confirm),
                resources.getString(R.string.delete_lc));

        // With an enlarged system font scale, both button fonts are shrunk to the extra-small
        // size.
        if (getResources().getConfiguration().fontScale > 1) {
            button.setTitleFont(resources.getDimension(R.dimen.label_xsmall_text_size), true);
            button.setSubTitleFont(resources.getDimension(R.dimen.label_xsmall_text_size), true);
        } else {
            button.setSubTitleFont(resources.getDimension(R.dimen.label_small_text_size), true);
        }

        openDialog();
        if (objectType == 3) {
            setStatusText(resources.getString(R.string.select_distances_to_delete));
        } else {
            setStatusText(resources.getString(R.string.select_cats_to_delete));
        }
    }

    public void openDialog() {
        dlgFrame.setVisibility(View.VISIBLE);
        dlgFrame.setSeparatorVisibility(View.GONE);
    }

    /**
     * Does nothing when no dialog is open; clear decides whether the selection is dropped, anim
     * whether the close animation runs, and the status text returns to the choose prompt.
     */
    public void closeDialog(boolean anim, boolean clear) {
        Resources resources = getResources();
        if (controlDialog == null) return;
        if (clear) {
            deleteList.clear();
        }
        if (anim) controlDialog.close();
        dlgFrame.setVisibility(View.GONE);
        controlDialog = null;
        if (objectType == 3) {
            setStatusText(resources.getString(R.string.choose_distances));
        } else {
            setStatusText(resources.getString(R.string.choose_categories));
        }
    }

    public boolean isControlDialogOpen() {
        return controlDialog != null;
    }

    @Override
    protected void confirmedClicked(long tag) {
        if (tag == CONFIRM_DELETE_DISTANCES || tag == CONFIRM_DELETE_CATEGORIES){
            DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
            database.beginTransaction();
            try {
                for (NameObject obj : deleteList) {
                    deleteObject(obj);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            deleteList.clear();
            if (objects.size() == 0) {
                getRaceClasses(objectType);
                globalList = true;
            }
        } else {
            // Any other tag here comes from Delete All.
            clearObjects();
        }

        listAdapter.dataSetChanged();
    }

    @Override
    protected void cancelConfirmClicked(long tag) {
        if (tag == CONFIRM_DELETE_DISTANCES || tag == CONFIRM_DELETE_CATEGORIES){
            deleteList.clear();
            listAdapter.dataSetChanged();
        }
    }

    /**
     * Deletes every row in one transaction, walking backward because deleteObject removes from
     * objects: with 3 rows it visits 2, 1, 0.
     */
    private void clearObjects() {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        database.beginTransaction();
        try {
            for (int i = objects.size()-1; i >= 0; --i) {
                NameObject obj = objects.get(i);
                deleteObject(obj);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds a blank, unchecked row with no linked object, which updateObject later names and passes
     * to addObject.
     */
    protected void addNewRow() {
        NameObject obj = new NameObject("", objectType);
        objects.add(obj);

        DatabaseOpenHelper dbHelper = theApp.getDatabase();

        // The row is opened for editing only when the list outgrows the stored name count, for
        // example 5 stored names and 6 rows after adding.
        if (dbHelper.getNameCount(objectType) < objects.size()) {
            focusRow = objects.size()-1;
        }
        listAdapter.dataSetChanged();
    }

    /**
     * A linked RaceClass is renamed and saved; an unlinked row is handed to addObject. Either way
     * the row ends up checked.
     */
    protected void updateObject(NameObject obj, String newName) {
        obj.setName(newName);
        RaceClass distance = (RaceClass)obj.getObject();
        if (distance != null) {
            distance.setName(newName);
            distance.save();
        } else {
            addObject(obj);
        }
        obj.setChecked(true);
    }

    /**
     * A non-null result means the name is already taken, which the rename paths treat as a
     * duplicate.
     */
    public abstract RaceClass findObject(String newName);

    /**
     * Null is ignored, and removeObject runs only for rows linked to a RaceClass; the row always
     * leaves objects.
     */
    protected void deleteObject(NameObject obj) {
        if (obj == null) return;

        if (obj.getObject() != null) {
            removeObject(obj);
        }
        objects.remove(obj);
    }

    /**
     * Sends NamePicker the list type, single choice, the row index as Tag, the checked names, and
     * the row's place among them. With A checked, B unchecked and C checked, tapping C gives
     * Checked [A, C] and CurrentSelection 1; an unchecked row gives -1.
     */
    protected void onClickArrow(View view) {
        Intent intent = new Intent(this, NamePicker.class);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("ListType", objectType);
        extras.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);

        NameObject item = (NameObject)view.getTag();
        int position = objects.indexOf(item);
        extras.put("Tag", position);
        if (objects.size() > 0) {
            // Gather up all checked names
            ArrayList<String> checked = new ArrayList<>();
            int itemPosition = -1;
            for (NameObject obj : objects) {
                if (obj.isChecked()) {
                    checked.add(obj.getName());
                    if (obj == item) {
                        itemPosition = checked.size() - 1;
                    }
                }
            }
            extras.put("Checked", checked);
            extras.put("CurrentSelection", itemPosition);
        }
        addExtrasFromHash(intent, extras);
        NamePicker dialog = NamePicker.newInstance(intent, R.id.rowimage);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "name_picker");
    }

    /**
     * Drops unchecked rows, walking backward so removals do not skip entries, and marks the list
     * as the race list.
     */
    private void switchToRaceList() {
        for(int i = objects.size()-1; i >= 0; --i) {
            NameObject obj = objects.get(i);
            if (!obj.isChecked()) {
                objects.remove(i);
            }
        }
        globalList = false;
    }

    /**
     * For distances the lap heading shows only in a multi-lap race outside edit mode; for other
     * types it is hidden and the first heading reads as the category title.
     */
    public View getHeaderView(ViewGroup viewGroup) {
        Race theRace = theApp.getCurrentRace();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.distancelist_header, viewGroup, false);

        // Set Lap Count visibility in header view
        TextView lapCount = (TextView)view.findViewById(R.id.lapview);

        if (objectType == 3) {
            int visibility = View.INVISIBLE;
            if (theRace.multiLap() && !edit) {
                visibility = View.VISIBLE;
            }
            lapCount.setVisibility(visibility);
        } else {
            lapCount.setVisibility(View.INVISIBLE);
            TextView rowHeading = (TextView)view.findViewById(R.id.rowview);
            rowHeading.setText(getResources().getString(R.string.wt_category));
        }
        return view;
    }

    /**
     * Trims the text, and an empty result leaves everything unchanged. The duplicate check is
     * case-insensitive but skipped when only the case changes, so renaming "abc" to "ABC" updates
     * the row. A real duplicate clears the field and goes to duplicateObject.
     */
    public void imeActionDone(EditText focusText) {
        String newName = focusText.getText().toString().trim();
        if (!newName.isEmpty()) {
            NameObject obj = (NameObject) focusText.getTag();
            if (!obj.getName().equalsIgnoreCase(newName) && findObject(newName) != null) {
                focusText.setText("");
                duplicateObject(newName);
            } else {
                updateObject(obj, newName);
            }
            this.focusText = null;
            listAdapter.dataSetChanged();
        }
    }

    @Override
    public void onEditDialogPositiveClick(EditDialog dialog) {
        // Get new name
        int position = dialog.getPosition();
        // The index may be stale if rows were removed while the dialog was open, so out-of-range
        // positions are ignored.
        if (position >= objects.size()) return;
        NameObject obj = objects.get(position);
        String newName = dialog.getName();
        if (!newName.isEmpty()) {
            // Uses the same duplicate rule as imeActionDone, but the field is not cleared here.
            if (!obj.getName().equalsIgnoreCase(newName) && findObject(newName) != null) {
                duplicateObject(newName);
            } else {
                updateObject(obj, newName);
            }
            focusText = null;
            listAdapter.dataSetChanged();
        }
    }

    @Override
    public void onEditDialogNegativeClick(EditDialog dialog) {
    }

    @Override
    public void onNamePickerNext(NamePicker picker, int id, Intent data) {
    }

    public abstract void onClickLapArrow(View view);
    /**
     * Called with a proposed name that findObject already matched on another row.
     */
    public abstract void duplicateObject(String name);
}
