/*
 * Finds and creates the app's fenraro document folder and reads, writes, copies and media-scans
 * files in it. Below SDK level 29 paths come from shared external storage. At 29 and above they
 * come from the app's own files directories. Read and write helpers swallow I/O errors and return
 * an empty string, false or null instead, so callers must check results. Written files are passed
 * to the media scanner so other apps see them.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileUtils {
    private static final String FENRARO_ROOT = "fenraro";
    private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator");

    /**
     * SDK level at or above which app-specific directories replace shared external storage.
     */
    private static int BUILD_VERSION_CODE_FILESDIR = 29;

    public static boolean isExternalStorageWriteable()
    {

        // Writable here means only that external storage is in the mounted state.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }

        return false;

    }

    public static boolean isExternalStorageWriteable(Context context)
    {
        // From SDK 29 on, writability means the internal files directory exists, whatever the
        // external storage state.
        if (Build.VERSION.SDK_INT >= BUILD_VERSION_CODE_FILESDIR) {
            File path = context.getFilesDir();
            return path != null;
        }

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }

        return false;
    }

    public static File getExternalDocumentDirectory()
    {

        File root = null;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {

            root = Environment.getExternalStorageDirectory();
            File dir = new File(root, FENRARO_ROOT);

            dir.mkdirs();

            root = dir;

        }

        // Null when storage is not mounted; the mkdirs result is not checked, so the folder may
        // still be missing.
        return root;


    }

    public static String getFilesRoot(Context context) {
        if  (Build.VERSION.SDK_INT >= BUILD_VERSION_CODE_FILESDIR) {
            File file = context.getFilesDir();
            if (file != null) {
                String s = file.toString();
                // Keeps the part after the "/0/" user segment, e.g. "/data/user/0/pkg/files" gives
                // "pkg/files/fenraro/"; the +3 assumes a one-character separator.
                int start = s.indexOf(DIRECTORY_SEPARATOR + "0" + DIRECTORY_SEPARATOR);
                if (start >= 0) {
                    start += 3;
                    return s.substring(start) + DIRECTORY_SEPARATOR + FENRARO_ROOT + DIRECTORY_SEPARATOR;
                }
            }
        }

        // Below SDK 29, or when no "/0/" segment is found, the external variant decides the
        // result.
        String path = getExternalFilesRoot(context);

        return path;
    }

    public static String getExternalFilesRoot(Context context) {
        return getExternalFilesRoot(context, null);
    }

    public static String getExternalFilesRoot(Context context, String type) {
        if  (Build.VERSION.SDK_INT >= BUILD_VERSION_CODE_FILESDIR) {
            File file = context.getExternalFilesDir(type);
            if (file != null) {
                String s = file.toString();
                // E.g. "/storage/emulated/0/Android/data/pkg/files" gives
                // "Android/data/pkg/files/fenraro/"; without a match the bare "fenraro/" is
                // returned.
                int start = s.indexOf(DIRECTORY_SEPARATOR + "0" + DIRECTORY_SEPARATOR);
                if (start >= 0) {
                    start += 3;
                    return s.substring(start) + DIRECTORY_SEPARATOR + FENRARO_ROOT + DIRECTORY_SEPARATOR;
                }
            }
        }
        return FENRARO_ROOT + DIRECTORY_SEPARATOR;
    }

    public static File getFilesDir(Context context) {
        if (Build.VERSION.SDK_INT >= BUILD_VERSION_CODE_FILESDIR) {
            File path = context.getFilesDir();
            File root = null;
            if (path != null) {
                Log.d("FileUtils", String.format("FilesDir:%s", path));
                root = new File(path, FENRARO_ROOT);
                root.mkdirs();
            }
            // Null when the files directory is unavailable; below SDK 29 it falls back to the
            // external folder.
            return root;
        }

        return getExternalDocumentDirectory(context);
    }

    public static File getExternalDocumentDirectory(Context context) {
        return getExternalDocumentDirectory(context, null);
    }


    public static File getExternalDocumentDirectory(Context context, String type) {
        File root = null;

        if  (Build.VERSION.SDK_INT >= BUILD_VERSION_CODE_FILESDIR) {
            // type picks a standard subfolder of the app's external files directory; null means
            // its root.
            File path = context.getExternalFilesDir(type);
            if (path != null) {
                Log.d("FileUtils", String.format("Root:%s", path));
                root = new File(path, FENRARO_ROOT);

                root.mkdirs();
            }
        } else {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                root = Environment.getExternalStorageDirectory();
                Log.d("FileUtils", String.format("Root:%s", root.toString()));
                File dir = new File(root, FENRARO_ROOT);

                dir.mkdirs();

                root = dir;
            }
        }

        return root;
    }

    public static String readFileWithEncoding(File f, String encoding){
        StringBuilder sb = new StringBuilder();
        try {
            // Lines are joined with "\n" and the final line break is dropped; on an I/O error the
            // text read so far is returned.
            InputStreamReader is = new InputStreamReader(new FileInputStream(f), encoding);
            BufferedReader reader = new BufferedReader(is);
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
            reader.close();
            is.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }


    public static boolean saveToFile(File f, String s, StringBuilder error) {
        boolean result = false;
        OutputStreamWriter osw;
        try {
            // Overwrites any existing file and encodes with the platform default charset.
            FileOutputStream fos = new FileOutputStream(f, false);
            osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(s);
            bw.flush();
            bw.close();
            osw.close();
            MediaScannerConnection.scanFile(FenraroApplication.getContext(), new String[]{f.getAbsolutePath()}, null, null);
            result = true;
        } catch (IOException e) {
            // The caller's builder, if given, gets the failure message and the method returns
            // false.
            if (error != null)
                error.append(e.getLocalizedMessage());
        }

        return result;
    }

    public static void saveExceptionToFile(Thread t, Throwable e) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // Names the log after the current time to the second, e.g. crash_20240101120000.log; a
            // second crash in the same second overwrites that file.
            String fileName = formatter.format(System.currentTimeMillis());

            File dir = new File(Environment.getExternalStorageDirectory() + DIRECTORY_SEPARATOR + FENRARO_ROOT + DIRECTORY_SEPARATOR + "logs" + DIRECTORY_SEPARATOR);
            dir.mkdirs();
            File file = new File(dir, "crash_" + fileName + ".log");
            try {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                // The thread name and message are written only when present, then the full stack
                // trace.
                if (!TextUtils.isEmpty(t.getName()))
                    fos.write(("Thread:" + t.getName() + "\n").getBytes());
                String message = e.getLocalizedMessage();
                if (message != null) {
                    fos.write((message + "\n").getBytes());
                }
                message = Log.getStackTraceString(e);
                if (message.length() > 0) {
                    fos.write(message.getBytes());
                }

                fos.flush();
                fos.close();
                MediaScannerConnection.scanFile(FenraroApplication.getContext(), new String[]{file.getAbsolutePath()}, null, null);

            } catch (IOException ex) {
            }
        }
    }

    public static void scanLogFile(String logName) {
        try {
        // Builds the same fenraro/logs path as saveExceptionToFile; any failure is ignored.
        File file = new File(Environment.getExternalStorageDirectory() + DIRECTORY_SEPARATOR + FENRARO_ROOT + DIRECTORY_SEPARATOR + "logs" + DIRECTORY_SEPARATOR + logName);
        MediaScannerConnection.scanFile(FenraroApplication.getContext(), new String[]{file.getAbsolutePath()}, null, null);
        } catch (Exception e) {
        }
    }

    public static String readStreamToString(InputStream is, int blockSize)
    {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            int numRead;

            // blockSize must be positive; it sizes both the builder and the read buffer, and
            // reading stops when read returns -1.
            StringBuilder sb = new StringBuilder(blockSize);
            char buf[] = new char[blockSize];

            while ((numRead = reader.read(buf)) >= 0) {
                sb.append(buf, 0, numRead);
            }

            // Closing the stream here also applies to a stream the caller passed in; on an I/O
            // error the result is an empty string.
            is.close();

            result = sb.toString();
        } catch (IOException e) {
        }
        return result;
    }

    public static String copyFileToInternalStorage(Context ctx, Uri uri, String newDirectoryName) {
        // The display name chosen by the content provider names the copy; no cursor or no first
        // row gives null.
        Cursor returnCursor = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

        /*
         * Get the display name column, move to the first row
         * and build the output file from the name.
         */
        File output = null;
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0 && returnCursor.moveToFirst()) {
                String name = returnCursor.getString(nameIndex);
                if (name != null) {
                    // Keeps only the last path part, so a display name such as "a/b.csv" becomes
                    // "b.csv" and is stored directly in the target folder.
                    name = new File(name).getName();
                }
                // newDirectoryName must not be null; an empty one stores the copy in the files
                // root, and mkdir creates only one level.
                if (!newDirectoryName.isEmpty()) {
                    File dir = new File(ctx.getFilesDir() + "/" + newDirectoryName);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    output = new File(ctx.getFilesDir() + "/" + newDirectoryName + "/" + name);
                } else {
                    output = new File(ctx.getFilesDir() + "/" + name);
                }
            }
            returnCursor.close();
        }

        if (output != null) {
            try {
                InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                FileOutputStream outputStream = new FileOutputStream(output);
                int read;
                // Buffer is the stream's available byte count clamped to 256..1048576, e.g. 0
                // gives 256 and 5 MB gives 1 MiB.
                int bufferSize = Math.max(Math.min(inputStream.available(), 1024*1024), 256);
                byte[] buffers = new byte[bufferSize];
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }

                inputStream.close();
                outputStream.close();

            } catch (Exception e) {
                Log.e("FUTILS", "Copy to internal storage failed", e);
                // A failed copy deletes the partial file and returns null.
                output.delete();
                return null;
            }

            return output.getPath();
        } else {
            return null;
        }
    }
}
