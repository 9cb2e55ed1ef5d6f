/*
 * Screen section for loading a custom points table into the current race's team scoring from a
 * file the user picks. onStart takes the race from the application and shows either a prompt or a
 * summary of the existing points; tapping the selection either starts file choice or opens
 * CustomPointsDialog. File choice may first ask for storage permission on older platforms, then
 * opens the system document picker. The chosen file is read as text in onActivityResult, parsed
 * into place and points pairs and saved to the race; if no pair is found an alert names the file.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

public class CustomPointsFragment extends Fragment implements SelectionView.SelectionViewListener {

    private SelectionView customPoints;
    /**
     * Shared as the request code for both the storage permission request and the document picker.
     */
    private static final int PICK_POINTS_FILE = 1;

    private Button chooseFile;
    /**
     * Set in onStart from the application's current race; the click and result handlers read it,
     * so they rely on onStart having run.
     */
    private Race race;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custompoints, container, false);

        this.customPoints = (SelectionView) view.findViewById(R.id.custompoints);
        this.customPoints.setListener(this);

        this.chooseFile = (Button) view.findViewById(R.id.choosefile);
        this.chooseFile.setOnClickListener(view1 -> {
            // Clicks that arrive after the fragment is detached are ignored, since the activity
            // and resources are no longer usable then.
            if (!(isAdded())) {
                return;
            }
            choosePointsFile();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.race = FenraroApplication.getInstance().getCurrentRace();
        // With no points loaded, the selection text itself prompts for a file and the separate
        // button is hidden; once points exist the selection opens the table and the button is
        // shown so a new file can replace them.
        if (this.race.getTeamScoring().getCustomPoints() == null || this.race.getTeamScoring().getCustomPoints().size() == 0) {
            this.customPoints.setSelection(getString(R.string.choose_file));
            this.chooseFile.setVisibility(View.GONE);
        }
        else {
            this.customPoints.setSelection(this.race.getTeamScoring().customPointsToString());
            this.chooseFile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void svOnSelectionClicked(SelectionView selectionView, TextView selection) {
        if (!(isAdded())) {
            return;
        }
        if (this.race.getTeamScoring().getCustomPoints() == null || this.race.getTeamScoring().getCustomPoints().size() == 0) {
            choosePointsFile();
        }
        else {
            showPoints();
        }
    }

    private void choosePointsFile() {
        // Below API level R the storage permission is checked first; from R on the picker opens
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The picker waits until onRequestPermissionsResult reports a grant.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PICK_POINTS_FILE);
            }
            else {
                showFilePicker();
            }
        }
        else {
            showFilePicker();
        }
    }

    private void showPoints() {
        // The dialog gets the race's own points map, not a copy built here.
        Intent intent = new Intent(getActivity(), CustomPointsDialog.class);
        DialogFragment dialogFragment = CustomPointsDialog.newInstance(intent, this.race.getTeamScoring().getCustomPoints());
        dialogFragment.show(getFragmentManager(), "custom_points");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!(isAdded())) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as denied because the
        // flag starts false.
        boolean allPermissionsGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        if (allPermissionsGranted) {
            showFilePicker();
        }
        else {
            // Permission denied.
            Toast.makeText(getActivity(), getString(R.string.write_extstorage_permission_denied), Toast.LENGTH_LONG).show();
        }
    }

    private void showFilePicker() {
        // Any MIME type, limited to openable content, so the returned URI can be read through
        // openInputStream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Started on the activity; the picked file comes back through onActivityResult under
        // PICK_POINTS_FILE.
        getActivity().startActivityForResult(intent, PICK_POINTS_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The read uses BufferedReader.lines and stream collectors, which need API level N; below
        // it the result is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (requestCode == PICK_POINTS_FILE && resultCode == Activity.RESULT_OK && resultData != null) {
                String text = "";
                try (InputStream inputStream = getActivity().getContentResolver().openInputStream(resultData.getData());
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
                    // Lines are joined with the platform separator so that ParsePointsData can
                    // split on the same string.
                    text = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
                }
                catch (Exception ex) {
                    // On any read failure text stays empty, so nothing is parsed or shown.
                    Log.d("CPF", ex.toString());
                }
                // An empty or unreadable file gives no alert; only readable text that yields no
                // pairs reaches the alert.
                if (text.length() > 0) {
                    if (ParsePointsData(text)) {
                        this.customPoints.setSelection(this.race.getTeamScoring().customPointsToString());
                    }
                    else {
                        String fileName = getFileNameFromUri(resultData.getData());
                        if (fileName == null) {
                            fileName = "File";
                        }
                        showAlert(String.format(getString(R.string.invalid_points_file), fileName));
                    }
                }
            }
        }
    }

    /**
     * Parses one place and points pair per line and replaces the race's custom points only if at
     * least one pair was found; otherwise the stored points stay as they were. Returns whether any
     * pair was found.
     */
    private boolean ParsePointsData(String text) {
        Log.d("PARSE", text);
        String[] lines = text.split(System.lineSeparator());
        SparseIntArray pointsForPlace = new SparseIntArray();
        for (String s : lines) {
            if (s.length() == 0) {
                continue;   // Probably the last line
            }
            // Any line containing place, in any letter case, is taken as a header and skipped.
            if (s.toLowerCase().contains("place")) {
                continue;   // A header
            }
            String[] segments = s.split(",");
            if (segments.length < 2) {
                segments = s.split(" ");
            }
            if (segments.length < 2) {
                segments = s.split("\\t");
            }
            if (segments.length >= 2) {
                try {
                    // Only the first two fields are used, and a repeated place keeps the later
                    // line's points. Lines whose fields are not integers are dropped without
                    // failing the whole file.
                    pointsForPlace.put(Integer.parseInt(segments[0]), Integer.parseInt(segments[1]));
                }
                catch (NumberFormatException ex) {
                    // Not numeric - bad
                }
            }
        }
        boolean success = pointsForPlace.size() > 0;
        if (success) {
            this.race.getTeamScoring().setCustomPoints(pointsForPlace);
            // Saved right after replacing, so the new table is stored with the race.
            this.race.getTeamScoring().save(true);
        }
        return success;
    }

    /**
     * Prefers the provider's display name for content URIs; otherwise, or if the query gives none,
     * falls back to the last path segment. Example: the path /docs/points.csv gives points.csv,
     * and a path with no slash is returned whole.
     */
    public String getFileNameFromUri(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Plain message alert with a single close button, shown here when a points file yields no
     * pairs.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // add a button
        builder.setNegativeButton(getString(R.string.close), (dialog, which) -> {
            dialog.dismiss();
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
