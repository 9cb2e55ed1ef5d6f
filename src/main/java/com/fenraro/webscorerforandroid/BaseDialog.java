/*
 * Base dialog fragment for the app's dialog screens. A subclass calls setContentView from its
 * onCreateView, after super.onCreateView has set theApp, to inflate a layout and wire the
 * navigation bar, toolbar, status bar and optional page header. setIntent must come before
 * setContentView for the RID and ShowHeader extras to be read. Nav buttons dismiss the dialog
 * unless the installed listener returns false. Confirm dialogs report back through the
 * confirmedClicked and cancelConfirmClicked hooks with the request code they were given.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fenraro.webscorerforandroid.BaseActivity.OnNavBarClickListener;

import java.util.ArrayList;

public class BaseDialog extends DialogFragment {

    protected int requestCode;
    protected FenraroApplication theApp;
    protected ArrayList<Racer> racerList;
    protected long racerId;
    protected int position;
    protected Racer racer;
    protected boolean showHeader;
    protected Intent intent;
    protected Context context;
    protected NavigationBar navBar;
    private OnNavBarClickListener onLeftClick, onRightClick;
    protected PageHeader pageHeader;
    protected TextView statusBar;
    /**
     * Code of the most recent showConfirmDialog call; both confirm buttons read it when clicked.
     */
    private long confirmRequestCode;
    protected ToolBar toolBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for showConfirmDialog, which builds its alert from this context.
        context = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The title feature has to be requested before content is added, which is why this
            // happens here rather than after inflation.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        theApp = FenraroApplication.getInstance();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected View setContentView(LayoutInflater inflater, ViewGroup container, int layoutResID) {
        // Inflates without attaching; the caller returns this view from onCreateView.
        View dlg = inflater.inflate(layoutResID, container, false);
        if (intent != null) {
            racerId = intent.getLongExtra("RID", 0);
            showHeader = intent.getBooleanExtra("ShowHeader", false);
        }
        // Set up navigation bar
        navBar = dlg.findViewById(R.id.navbar);
        toolBar = dlg.findViewById(R.id.toolbar);
        statusBar = dlg.findViewById(R.id.statusbar);
        navBar.createLeftCancelButton();
        navBar.createRightDoneButton();
        // A null listener or one returning true dismisses; returning false keeps the dialog open.
        navBar.setLeftButtonOnClickListener(v -> {
            if (onLeftClick == null
                    || onLeftClick.onClick(v)) {
                dismiss();
            }
        });
            navBar.setRightButtonOnClickListener(v -> {
            if (onRightClick == null || onRightClick.onClick(v)) {
                dismiss();
            }
        });
        addToolbarHelp();
        pageHeader = dlg.findViewById(R.id.pageheader);
        if (showHeader) {
            pageHeader.setVisibility(View.VISIBLE);
            // The arrows call moveToNext with -1 for previous and 1 for next.
            pageHeader.setLeftArrowOnClickListener(v -> moveToNext(-1));
            pageHeader.setRightArrowOnClickListener(v -> moveToNext(1));
        }
        // A positive RID loads the racer and its index in the app's current list; with three
        // racers, index 0 hides the left arrow and index 2 hides the right.
        if (racerId > 0) {
            racerList = theApp.getCurrentList();
            racer = theApp.getCurrentRace().findRacer(racerId);
            position = racerList.indexOf(racer);
            if (showHeader) {
                pageHeader.hideLeftArrow(position == 0);
                pageHeader.hideRightArrow(position == racerList.size() - 1);
            }
        }
        return dlg;
    }

    /**
     * Hook for the page-header arrows; this base version does nothing and returns -1.
     */
    protected int moveToNext(int step) {
        return -1;
    }

    public void addToolbarHelp() {
        // Opens the help page in a WebViewPanel, picking the Pro or Fan tutorial file by the app's
        // pro flag.
        toolBar.addButton("help_tb", getString(R.string.help), v -> {
            final Intent intent = new Intent(getActivity(), WebViewPanel.class);
            intent.putExtra("Title", "Help");
            if (theApp.isPro()) {
                intent.putExtra("FileName", "ProTutorials.htm");
            } else {
                intent.putExtra("FileName", "FanTutorials.htm");
            }
            intent.putExtra("Help", true);
            startActivity(intent);
        });
    }

    public void setLeftButtonOnClickListener(OnNavBarClickListener onLeftClick) {
        this.onLeftClick = onLeftClick;
    }

    public void setRightButtonOnClickListener(OnNavBarClickListener onRightClick) {
        this.onRightClick = onRightClick;
    }

    public void setStatusText(String txt) {
        if (statusBar != null) {
            statusBar.setText(txt);
        }
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void showAlert(String message, boolean ok) {
        showAlert(null, message, ok);
    }

    /**
     * Shows a message with a single button that only dismisses: OK when ok is true, Cancel
     * otherwise. An empty or null title is left off.
     */
    public void showAlert(String title, String message, boolean ok) {
        final Resources res = getResources();
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(message);
        if (!TextUtils.isEmpty(title)) {
            adb.setTitle(title);
        }
        final DialogInterface.OnClickListener onClickListener = (dialog, which) -> dialog.dismiss();

        if (ok) {
            adb.setPositiveButton(res.getString(R.string.OK), onClickListener);
        } else {
            adb.setNegativeButton(res.getString(R.string.Cancel), onClickListener);
        }
        final AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Static variant for any activity, with caller-supplied button text.
     */
    public static void showAlert(Activity context, String title, String message, String ok) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(context)
                .setMessage(message);
        if (!TextUtils.isEmpty(title)) {
            adb.setTitle(title);
        }
        adb.setPositiveButton(ok, (dialog, which) -> dialog.dismiss());
        final AlertDialog alert = adb.create();
        alert.show();
    }

    protected void showConfirmDialog(String title, String message, long requestCode, String ok, String cancel) {
        confirmRequestCode = requestCode;
        final AlertDialog.Builder adb = new AlertDialog.Builder(context)
                .setMessage(message);
        // Here only a null title is skipped; an empty string is still set.
        if (title != null) {
            adb.setTitle(title);
        }
        adb.setPositiveButton(ok, (dialog, which) -> {
            dialog.dismiss();
            confirmedClicked(confirmRequestCode);
        });
        // A null cancel text gives a dialog with only the confirm button.
        if (cancel != null) {
            adb.setNegativeButton(cancel, (dialog, which) -> {
                dialog.dismiss();
                cancelConfirmClicked(confirmRequestCode);
            });
        }
        final AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Empty hooks called with the request code after the matching confirm button dismisses its
     * dialog.
     */
    protected void confirmedClicked(long requestCode) {
    }

    protected void cancelConfirmClicked(long requestCode) {
    }

    public void showDialog(DialogFragment alert, String tag) {

        final FragmentTransaction fragmentTransaction
                = getFragmentManager().beginTransaction();
        // Removing a fragment with the same tag in the same transaction keeps a single instance of
        // that dialog on screen.
        final Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        try {
            // show commits the transaction, which throws IllegalStateException once the state has
            // been saved; that exception is swallowed and the dialog is simply not shown.
            alert.show(fragmentTransaction, tag);
        } catch (final IllegalStateException ignored) {

        }
    }
}
