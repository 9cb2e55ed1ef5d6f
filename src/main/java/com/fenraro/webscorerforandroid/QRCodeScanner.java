/*
 * Scans a code at a timing point and returns to the caller the code, the scan time and whether the
 * code matched. The intent supplies the expected lap code, its name, the timing point and whether
 * to show the scanned code. onStart fetches an optional validator from the app. It then either
 * shows again a confirmed result saved across recreation, or starts the camera scanner after the
 * permission check. A decoded code goes to showScanConfirmDialog, which checks it against the lap
 * code and the validator; confirmedClicked finishes through close and stopActivity, and the time
 * button records a time without a code.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

public class QRCodeScanner extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Lets the caller reject a scan time, for example a lap that is too short; withCode is false
     * for a time recorded without a code.
     */
    public interface QRCodeScannerCallback
    {
        boolean validateScanTime(QRCodeScanner activity, long scanTime, boolean withCode);
    }

    /**
     * Key under which the caller stores its validator as a weak reference in the app.
     */
    public static final String ScanTimeValidator_Key = "ScanTimeValidator";

    private final int REQUEST_CAMERA = 1;
    /**
     * Dialog codes passed to the confirm dialogs and handed back to confirmedClicked and
     * cancelConfirmClicked.
     */
    private final int CONFIRM_SCAN_OK = 1;
    private final int CONFIRM_SCAN_INCORRECT = 2;
    private final int CONFIRM_TIME_ONLY = 3;
    private final int CONFIRM_SHORT_LAP = 4;

    private CodeScanner codeScanner;
    private CodeScannerView scannerView;
    private SoundPoolPlayer spp;
    private Handler handler;
    private Button timeButton;
    private QRCodeScannerCallback validator;

    private String lapCode;
    private String lapName;
    private int timingPoint;
    private boolean showCode;
    /**
     * Last scanned code; when it is empty, close reports a cancel.
     */
    private String code = "";
    /**
     * True once the scanned code was accepted; it is saved with code and scanTime so a recreated
     * activity can show the result again.
     */
    private boolean match = false;
    private long scanTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.code_scanner);

        Intent intent = getIntent();
        lapCode = intent.getStringExtra("Code");
        lapName = intent.getStringExtra("Name");
        timingPoint = intent.getIntExtra("TimingPoint", 0);
        showCode = intent.getBooleanExtra("ShowCode", false);

        // Restores a scan made before the activity was recreated.
        if (savedInstanceState != null)
        {
            match = savedInstanceState.getBoolean("Match", false);
            code = savedInstanceState.getString("Code", "");
            scanTime = savedInstanceState.getLong("ScanTime", 0);
        }

        spp = FenraroApplication.getInstance().getSpp();

        navBar.createLeftCancelButton();
        navBar.hideRightButton(true, getString(R.string.Cancel));
        navBar.setTitle(getString(R.string.scan_code));

        setLeftButtonOnClickListener(view -> {
            // Cancel returns no result to the caller.
            setResult(Activity.RESULT_CANCELED);
            return true;
        });

        setStatusText(String.format(getString(R.string.scan_code_for), lapName));

        scannerView = (CodeScannerView)findViewById(R.id.scanner_view);

        timeButton = (Button)findViewById(R.id.time_button);
        timeButton.setOnClickListener(view -> showTimeOnlyConfirmDialog());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        FenraroApplication app = FenraroApplication.getInstance();

        Object obj = app.getWeakReference(ScanTimeValidator_Key);

        // Only an object that implements the callback is taken as the validator.
        if (obj instanceof QRCodeScannerCallback)
        {
            validator = (QRCodeScannerCallback)obj;
        }

        // A restored match shows the confirm dialog again without replaying the sound; otherwise
        // the scanner is started once, with the code cleared.
        if (match && TextUtils.isEmpty(code) == false)
        {
            showScanConfirmDialog(code, showCode, true);
        }
        else if (codeScanner == null)
        {
            code = "";
            startScanner();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (codeScanner != null)
        {
            // Restarts the preview that onPause released.
            codeScanner.startPreview();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (codeScanner != null)
        {
            codeScanner.releaseResources();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (handler != null)
        {
            // Drops a pending auto-close so it cannot run after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        stopCodeScanner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Match", match);
        outState.putString("Code", code);
        outState.putLong("ScanTime", scanTime);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If the permission is denied nothing starts, and only the time button and cancel still
        // work.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startCodeScanner();
        }
    }

    private void done()
    {
        close(true);
        stopActivity();
    }

    private void close(boolean scannerSuccess)
    {
        // Valid is true only when done() returns a scanned match; a time-only record passes false
        // and uses the lap code, so with no lap code it ends as a cancel.
        if (TextUtils.isEmpty(code) == false)
        {
            Intent retIntent = new Intent(Intent.ACTION_PICK);
            retIntent.putExtra("Code", code);
            retIntent.putExtra("Time", this.scanTime);
            retIntent.putExtra("Valid", scannerSuccess);
            retIntent.putExtra("TimingPoint", timingPoint);
            setResult(Activity.RESULT_OK, retIntent);
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    private void startScanner()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
        else
        {
            startCodeScanner();
        }
    }

    private void startCodeScanner()
    {
        // -1 selects the back camera, -2 the front camera
        int cameraId = -1;
        // Stays -1 unless a front camera is found.
        int frontCameraId = -1;
        boolean backFound = false;

        try
        {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String[] cameraIds = manager.getCameraIdList();

            // prefer the back camera, failing that, use the front camera
            for (String id : cameraIds)
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (facing == CameraCharacteristics.LENS_FACING_BACK)
                {
                    backFound = true;
                    Log.d("QRCS", String.format("Found back camera %s", id));
                    break;
                }
                else if (facing == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    frontCameraId = -2;
                    Log.d("QRCS", String.format("Found front camera %s", id));
                }
            }
        }
        catch (Exception e)
        {
            Log.d("QRCS", e.toString());
        }

        // With no back camera, a front camera gives -2, and no camera at all leaves -1.
        if (backFound == false)
            cameraId = frontCameraId;

        scannerView.setVisibility(View.VISIBLE);

        // The scanner and its callbacks are created once and reused until stopCodeScanner clears
        // them.
        if (codeScanner == null)
        {
            codeScanner = new CodeScanner(this, scannerView, cameraId);

            codeScanner.setDecodeCallback(result
                    -> runOnUiThread(() -> {
                // The time is taken when the decode is handled on the UI thread.
                scanTime = System.currentTimeMillis();
                code = result.getText();
                Log.d("QRCODE", String.format("Scanned code:%s, lap code:'%s'", code, lapCode == null ? "(null)" : lapCode));
                showScanConfirmDialog(code, showCode, false);
            }));

            codeScanner.setErrorCallback(error
                    -> runOnUiThread(() -> {
                showAlert(error.getMessage(), true);
                // After an error the scanner is released and hidden; onStart builds a new one the
                // next time the activity starts.
                stopCodeScanner();
            }));
        }
    }

    private void stopCodeScanner()
    {
        if (codeScanner != null)
        {
            codeScanner.releaseResources();
            codeScanner = null;

            scannerView.setVisibility(View.GONE);
        }
    }

    public void confirmLapTooShortError()
    {
        showConfirmDialog(getString(R.string.lap_too_short), getString(R.string.error_lap_time_short), CONFIRM_SHORT_LAP, getString(R.string.OK), null);
    }

    private void showScanConfirmDialog(String code, boolean showCode, boolean storedMatch)
    {
        AlertDialog dialog;

        // An empty lap code accepts any code; otherwise the match ignores case, so lap code "A1"
        // accepts "a1".
        if (TextUtils.isEmpty(lapCode) == false && lapCode.equalsIgnoreCase(code) == false)
        {
            match = false;

            // storedMatch is true when the dialog is shown again after recreation, and then no
            // sound plays.
            if (storedMatch == false)
                spp.playLongBeep();

            dialog = showConfirmDialog(getString(R.string.code_incorrect), CONFIRM_SCAN_INCORRECT, getString(R.string.scan_again), getString(R.string.Cancel));
            dialog.setCanceledOnTouchOutside(false);
        }
        else
        {
            match = true;

            if (storedMatch == false)
                spp.chimeBell();

            // A rejected time shows the short-lap error, and confirming that error cancels the
            // activity; match stays true.
            if (validator != null && validator.validateScanTime(this, scanTime, true) == false)
            {
                confirmLapTooShortError();
                return;
            }

            if (showCode)
            {
                dialog = showConfirmDialogSelectable(getString(R.string.code_correct), code, CONFIRM_SCAN_OK, getString(R.string.close), null);
                dialog.setCanceledOnTouchOutside(false);
            }
            else
            {
                dialog = showConfirmDialog(getString(R.string.code_correct), CONFIRM_SCAN_OK, false);

                // When the code is not shown, the dialog closes itself after 2000 ms and returns
                // the result; a non-null handler marks this close as still pending.
                handler = new Handler(Looper.getMainLooper());

                // close automatically after a short delay
                handler.postDelayed(() -> {
                    // Skips the close if the activity is going away or the OK button already
                    // handled it.
                    if (this.isDestroyed() == false && this.isFinishing() == false && handler != null)
                    {
                        handler = null;
                        dialog.dismiss();
                        done();
                    }
                    else
                    {
                        handler = null;
                    }
                }, 2000);
            }
        }
    }

    private void showTimeOnlyConfirmDialog()
    {
        showConfirmDialog(getString(R.string.record_time_without_code), CONFIRM_TIME_ONLY, getString(R.string.record_time), getString(R.string.Cancel));
    }

    @Override
    protected void confirmedClicked(long code)
    {
        switch ((int)code)
        {
        case CONFIRM_SCAN_OK:
            // With a pending auto-close, OK cancels it and finishes now; with showCode the Close
            // button finishes; otherwise the delayed close has already run.
            if (handler != null)
            {
                handler.removeCallbacksAndMessages(null);
                handler = null;
                done();
            }
            else if (showCode)
            {
                done();
            }
            break;
        case CONFIRM_SHORT_LAP:
            setResult(Activity.RESULT_CANCELED);
            stopActivity();
            break;
        case CONFIRM_SCAN_INCORRECT:
            if (codeScanner != null)
            {
                codeScanner.startPreview();
            }
            break;
        case CONFIRM_TIME_ONLY:
            // Records the current time against the expected lap code with Valid false, after the
            // same validator check that scans get.
            scanTime = System.currentTimeMillis();
            this.code = lapCode;
            spp.beep();

            if (validator != null && validator.validateScanTime(this, scanTime, false) == false)
            {
                confirmLapTooShortError();
            }
            else
            {
                close(false);
                stopActivity();
            }
            break;
        }
    }

    @Override
    protected void cancelConfirmClicked(long code)
    {
        switch ((int)code)
        {
        // Cancel on the incorrect-code dialog ends scanning with no result.
        case CONFIRM_SCAN_INCORRECT:
            setResult(Activity.RESULT_CANCELED);
            stopActivity();
            break;
        }
    }
}
