/*
 * Custom layout view that shows a QR camera preview, turns each decoded code into a detection for
 * the current race and passes it to a RaceTimer. The host must call setActivity before
 * startCodeScanner, which picks a camera, builds the CodeScanner once and starts the preview.
 * stopCodeScanner only pauses and hides the preview; releaseCodeScanner frees the scanner so the
 * next start builds a new one. The race is fetched once at construction.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

public class QRScanner extends RelativeLayout {
    private Context context;
    private Activity activity;
    private RelativeLayout myself;
    private CodeScannerView scannerView;
    private CodeScanner codeScanner;

    /**
     * Preview height in pixels. It is static so totalHeight() can report it without an instance,
     * and it is shared by every instance.
     */
    static private int hightpx = 0;
    private RaceTimer raceTimer = null;
    private Race race;

    public RaceTimer getRaceTimer() {
        return raceTimer;
    }

    public void setRaceTimer(RaceTimer raceTimer) {
        this.raceTimer = raceTimer;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    static public int totalHeight() {
        return hightpx;
    }

    public QRScanner(Context context) {
        super(context);
        init(context);
    }

    public QRScanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService(inflater);
        li.inflate(R.layout.qrscanner, this, true);   // false - when dynamically adding

        race = FenraroApplication.getInstance().getCurrentRace();
        myself = (RelativeLayout)findViewById(R.id.qrscanner_root);
        scannerView = (CodeScannerView)findViewById(R.id.qrscanner_view);

        // The root view's tag may hold a dp size string, which is converted to pixels. The
        // scanner_view_size dimension is used when the tag is empty or converts to 0.
        String layoutsize = (String) myself.getTag();
        if (!TextUtils.isEmpty(layoutsize)) {
            hightpx = (int) RaceUtils.dpString2px(getContext(), layoutsize);
        }
        if (hightpx == 0) {
            hightpx = getResources().getDimensionPixelSize(R.dimen.scanner_view_size);
        }
    }

    private String lastCode;
    private long lastTime;

    public void startCodeScanner() {
        Log.d("QRS", "Start code scanner");

        // -1 selects the back camera, -2 the front one
        int cameraId = -1;
        // The first back-facing camera wins and ends the loop, while a front-facing one is only
        // remembered, so a back camera is preferred wherever it sits in the list. On any exception
        // the value found so far is kept.
        try {
            CameraManager cm = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cm.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = -1;
                    break;
                }
                else if (facing == CameraCharacteristics.LENS_FACING_FRONT)
                    cameraId = -2;
            }
        } catch(Exception e) {
            Log.d("QRCS", e.toString());
        }

        scannerView.setVisibility(VISIBLE);
        // The scanner and its callbacks are built only on the first start after construction or
        // release. A camera chosen on a later start is not applied until then.
        if (codeScanner == null) {
            codeScanner = new CodeScanner(activity, scannerView, cameraId);
            codeScanner.setDecodeCallback(result -> {
                long timeStamp = System.currentTimeMillis();
                String text = result.getText();
                // The same text within shortest-lap seconds of the last accepted scan is dropped.
                // For example, a shortest lap of 30 gives 30000 ms, so a rescan after 12 s is
                // ignored and one after 31 s is accepted. lastTime is not updated for dropped
                // scans, and the preview is restarted so scanning continues.
                if (lastCode != null && race.getShortestLap() > 0 && (lastCode.compareTo(text) == 0
                        && (timeStamp - lastTime) < race.getShortestLap() * 1000L)) {
                    activity.runOnUiThread(() -> codeScanner.startPreview());
                    return;
                }
                lastCode = text;
                lastTime = timeStamp;
                Log.d("QRS", String.format("Scanned code:%s", text));

                // Keep only the last scan-code-length characters when that length is positive and
                // shorter than the text; for example, length 4 turns "RACE-0123" into "0123".
                String code = (race.getScanCodeLength() > 0
                        && race.getScanCodeLength() < text.length())
                        ? text.substring(text.length() - race.getScanCodeLength()) : text;
                if (raceTimer != null) {
                    // Match the code as a tag when bibs are used, otherwise by name together with
                    // the code length.
                    Racer racer = (race.useBibs()) ? race.findRacerByTag(code) :
                            race.findRacerByName(code, race.getScanCodeLength());
                    raceTimer.tagDetected(code, timeStamp, racer, "QR", 1, 0, 0, -1,
                            null);
                }
                activity.runOnUiThread(() -> codeScanner.startPreview());
            });
            codeScanner.setErrorCallback(error ->
                    Log.d("QRS", error.toString()));

        }
        codeScanner.startPreview();
    }

    public void stopCodeScanner() {
        Log.d("QRS", "Stop code scanner");
        if (codeScanner != null)
            codeScanner.stopPreview();
        scannerView.setVisibility(INVISIBLE);
    }

    public void releaseCodeScanner() {
        if (codeScanner != null) {
            Log.d("QRS", "Release code scanner");
            codeScanner.stopPreview();
            codeScanner.releaseResources();
            codeScanner = null;
        }
        scannerView.setVisibility(INVISIBLE);
    }
}
