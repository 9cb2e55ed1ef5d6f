/*
 * Lets the user pick a start list file in TXT, CSV or XLSX form, turns it into text, and hands
 * that text to an AsyncTextParser whose callback stores the resulting Race as the race template.
 * Below API 30 it lists matching files from the external documents folder, where they can be
 * sorted by date or name and deleted. From API 30 on, the list holds a single prompt row that
 * opens the system document picker. Both paths meet in asyncTextParserCompleted, which names and
 * saves the template, steps through any parser warnings, and then returns to the main screen.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

//-------------------------------------------------------------------------------
//
//  Display a list of TXT, CSV and XLSX files to choose from for start list
//
//-------------------------------------------------------------------------------

public class DocumentBrowser extends BaseActivity implements AsyncTextParser.AsyncTextParserCallback
{
	static {
		// Points the XML stream factory lookups used by this POI build at the Aalto StAX classes.
		// This runs in the static initializer, so the properties are set before any XSSFWorkbook
		// is built here.
		System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
		System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
		System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
	}

	/**
	 * Reads from the documents list on every getView, so any change to that list must be followed
	 * by dataSetChanged.
	 */
	private DocumentListAdapter listAdapter;
	private ListView listView;
	private boolean edit;							// delete mode
	private int rhSortColumn;						// right hand tableview sort column
	private int[] rhSortColumnMap;      			// row header sort column
	/**
	 * Index of the row whose red delete button is showing; -1 means no row is armed.
	 */
	private int deletePosition;
	private ArrayList<File> documents;				// file list
	/**
	 * Holds the comparators in the order the sort button cycles through them; rhSortColumn indexes
	 * into this list.
	 */
	private ArrayList<Comparator<File>> comparators;
	/**
	 * Kept after parsing so the warning dialogs and the error message can read from the same
	 * parser.
	 */
	private TextParser textParser;
	private Race template;							// race
	private static int PICK_TEXT_FILE = 1;
	/**
	 * Below API 30 this is the real file chosen from the list; from API 30 on it is a File built
	 * only from the display name, used for its extension and base name.
	 */
	private File file;								// seleted file
	private int sortButton;
	private int deleteButton;
	private String rightNavText;
	private String leftNavText;
	DateFormat timeFormat;
	DateFormat dateFormat;

	//=================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Resources resources = getResources();
        setContentView(R.layout.listviewpanel);
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		navBar.hideRightButton(true);
        navBar.setLeftButtonText(resources.getString(R.string.select));
        navBar.setTitle(resources.getString(R.string.select_startlist_file));
		if (Build.VERSION.SDK_INT >= 30)
			setStatusText(resources.getString(R.string.select_startlist_lc));			// select last changed start list
		else setStatusText(resources.getString(R.string.select_template_file));			// select start list

        addToolbarHelp();
        addSortButton();
        addDeleteButton();
        // The sort columns must exist before enumDocuments, because enumDocuments sorts with
        // comparators.get(rhSortColumn).
        initFileSortColumns();

        documents = enumDocuments();
        listView = (ListView)findViewById(R.id.list);
		listAdapter = new DocumentListAdapter();
		listView.setAdapter(listAdapter);

		// From API 30 on the list holds only the prompt row, so the clicked position matters only
		// for the file list shown below API 30.
		listView.setOnItemClickListener((parent, v, position, id) -> {
            if (edit)
            {
                // A tap on any row while a deletion is armed disarms it and hides the red button
                // instead of opening the file.
                if (deletePosition >= 0)
                {
                    deletePosition = -1;
                    ((DocumentListAdapter)listView.getAdapter()).dataSetChanged();
                }
            }
            else
            {
				startNextActivity(position);
            }
        });
	}	// onCreate

	private void startNextActivity(int position)
	{
		// From API 30 on, the file is chosen through the system picker and read in
		// onActivityResult.
		if (Build.VERSION.SDK_INT >= 30)
		{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, PICK_TEXT_FILE);
		}
		else
		{
			showProgressDialog(getResources().getString(R.string.wait_read));
			Handler handler = new Handler(Looper.getMainLooper());
			// The read is posted to the main looper, so the click handler returns before the file
			// is read and parsed.
			handler.post(() -> {
				String text = "";
				file = documents.get(position);

				if (file.getName().toLowerCase().endsWith(".xlsx"))
				{
					try (FileInputStream is = new FileInputStream(file))
					{
						XSSFWorkbook workbook = new XSSFWorkbook(is);
						Sheet sheet = workbook.getSheetAt(0);
						text = xlsxToString(sheet);
					}
					catch (Exception e)
					{
						Log.d("DB", e.toString());
					}
				}
				else
				{
					// read the text from the txt file (try three encodings)
					text = FileUtils.readFileWithEncoding(file, "UTF-8");
					String lowerText = text.toLowerCase(Locale.getDefault());
					// Each decoding is accepted only if its lowercase text contains "name". A file
					// whose UTF-8 reading lacks that word is read again as UTF-16, and then as
					// US-ASCII.
					if (TextUtils.isEmpty(lowerText) || !lowerText.contains("name"))
					{
						text = FileUtils.readFileWithEncoding(file, "UTF-16");
						lowerText = text.toLowerCase(Locale.getDefault());
						if (TextUtils.isEmpty(lowerText) || !lowerText.contains("name"))
						{
							text = FileUtils.readFileWithEncoding(file, "US-ASCII");
							lowerText = text.toLowerCase(Locale.getDefault());
							if (TextUtils.isEmpty(lowerText) || !lowerText.contains("name"))
							{
								// If no encoding yields "name", the dialog is dismissed and
								// nothing is parsed, with no message shown.
								dismissProgressDialog();
								return;
							}
						}
					}
				}
				AsyncTextParser task = new AsyncTextParser(this);
				// Other files keep the parser's default delimiter; XLSX text also uses it, and
				// xlsxToString separates cells with tabs.
				if (file.getName().toLowerCase().endsWith(".csv"))
					task.setDelimiter(",");						// use comma delimiter for csv files
				task.execute(text);
			});
		}
	}// startNextActivity

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (Build.VERSION.SDK_INT >= 30)
		{
			// Only a successful pick with data goes on; a cancelled picker leaves the screen
			// unchanged.
			if (requestCode == PICK_TEXT_FILE && resultCode == RESULT_OK && resultData != null)
			{
				showProgressDialog(getResources().getString(R.string.wait_read));
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(() -> {
					String text = "";
					Uri uri = resultData.getData();
					// Only the display name is kept; the content itself is always read through the
					// URI.
					file = new File(getFileNameFromUri(uri));
					Log.d("DB", String.format("File:%s", file.getName()));

					if (file.getName().toLowerCase().endsWith(".xlsx"))
					{
						try (InputStream is = getContentResolver().openInputStream(uri))
						{
							XSSFWorkbook workbook = new XSSFWorkbook(is);
							Sheet sheet = workbook.getSheetAt(0);
							text = xlsxToString(sheet);
						}
						catch (Exception e)
						{
							Log.d("DB", e.toString());
						}
					}
					else
					{
						// The stream is read with the platform default charset, unlike the
						// encoding checks used below API 30.
						try (InputStream is = getContentResolver().openInputStream(uri)
								; BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(is))))
						{
							// Lines are joined again with the system line separator. If the read
							// fails, text stays empty and is still passed to the parser.
							text = reader.lines().collect(Collectors.joining(System.lineSeparator()));
						}
						catch (Exception e)
						{
							Log.d("DB", e.toString());
						}
					}
					AsyncTextParser task = new AsyncTextParser(this);
					if (file.getName().toLowerCase().endsWith(".csv"))
						task.setDelimiter(",");						// use comma delimiter for csv files
					task.execute(text);
				});
			}
		}
	}// onActivityResult

	/**
	 * Flattens a sheet into text, one line per row with cells joined by tabs. For example, cells
	 * Ann and 12 become "Ann\t12" followed by the line separator. DataFormatter renders each cell
	 * as it would be displayed rather than as its raw value.
	 */
	private String xlsxToString(Sheet sheet)
	{
		StringBuilder sb = new StringBuilder();
		DataFormatter formatter = new DataFormatter();
		int old = 0;

		for (Row row : sheet)
		{
			for (Cell cell : row)
			{
				sb.append(formatter.formatCellValue(cell));
				sb.append("\t");
			}
			// Removes the tab added after the row's last cell.
			if (sb.length() >= 1)
				sb.deleteCharAt(sb.length()-1);
			sb.append(System.lineSeparator());
			// Logs only the line just added, which starts at the previous length, old.
			Log.d("DB", String.format("Row:%s", sb.substring(old)));
			old = sb.length();
		}
		return sb.toString();
	}

	/**
	 * For content URIs, the provider's DISPLAY_NAME is used when a row comes back. Other schemes,
	 * or no name, fall back to the last path segment, so "/docs/race.csv" gives "race.csv".
	 */
	public String getFileNameFromUri(Uri uri)
	{
		String result = null;
		if (uri.getScheme().equals("content"))
		{
			try (Cursor cursor = getContentResolver().query(uri, null, null, null, null))
			{
				if (cursor != null && cursor.moveToFirst())
				{
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			}
		}
		if (result == null)
		{
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1)
			{
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	//---------------------------------------------------------------------------
	//
	// FUNCTION
	//	  asyncTextParserCompleted
	//
	// PURPOSE
	//	  Delegate method called when async text parser completes
	//
	// PARMS
	//	  AsyncTextParser - the async text parser object
	//	  Race			: template as a Race object
	//
	//---------------------------------------------------------------------------

	@Override
	public void asyncTextParserCompleted(AsyncTextParser parser, Race race)
	{
		textParser = parser.getTextParser();
		template = race;

		dismissProgressDialog();
		if (template != null)
		{
			// get base file name
			String name = file.getName();
			// The extension is cut only when the dot is past position 0. "spring.race.csv" becomes
			// "spring.race", while ".csv" stays as is.
			int end = name.lastIndexOf('.');
			if (end > 0)
				name = name.substring(0, end);

			// set race name, use file base name
			template.setName(name.substring(0, Math.min(name.length(), 50)));

			// save template in database
			template.save(false);

			// show any warnings
			if (showWarnings())
				return;

			// set global template
			theApp.setRaceTemplate(template);

			// return to main screen
			returnToMainActivity();
		}
		else
		{
			// A null race means the parse failed; the parser's error line and message are shown
			// instead.
			String msg = String.format(Locale.getDefault(), "Error on line %d\n\n%s", textParser.getErrorLine(), textParser.getErrorMessage());
			showAlert(msg, true);
		}
	}// asyncTextParserCompleted


	// we have to wait until the error dialog gets dismissed by the user?
	private void warningOnClick()
	{
		// Called after each warning dialog is dismissed. It shows the next warning, and once none
		// are left it finishes the work that asyncTextParserCompleted skipped.
		String text = textParser.getNextWarning();
		if (text == null)
		{
			// set global template
			theApp.setRaceTemplate(template);

			// return to main screen
			returnToMainActivity();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(text);

			builder.setPositiveButton(getResources().getString(R.string.OK), (dialog, id) -> {
                dialog.dismiss();
                warningOnClick();
            });

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	// we have to wait until the error dialog gets dismissed by the user?
	private boolean showWarnings()
	{
		// Returns true once a dialog is up, so asyncTextParserCompleted stops and leaves setting
		// the template and leaving the screen to warningOnClick.
		String text = textParser.getNextWarning();
		if (text == null)
		{
			return false;
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(text);

			builder.setPositiveButton(getResources().getString(R.string.OK), (dialog, id) -> {
                dialog.dismiss();
                warningOnClick();
            });

			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	}// showWarnings

	//=================================================================================

	private void addDeleteButton()
	{
		// Delete mode is offered only for the local file list below API 30.
		if (Build.VERSION.SDK_INT < 30) {
			deleteButton = addToolbarButton("delete", getString(R.string.delete),  view -> toggleDeleteMode());
		}
	}// addDeleteButton

	private void addSortButton()
	{
		sortButton = addToolbarButton("sortlist", getString(R.string.sort_list),  view -> {

            // Moves to the next comparator with wraparound. With two comparators the order goes
            // date, name, date.
            rhSortColumn = (rhSortColumn + 1) % comparators.size();
            Collections.sort(documents, comparators.get(rhSortColumn));
            ((DocumentListAdapter)listView.getAdapter()).dataSetChanged();

            String fmt = getString(R.string.start_list_sorted);
            // The value from rhSortColumnMap only selects the column label shown in the status
            // text.
            String col = RaceUtils.sortColumnToString(rhSortColumnMap[rhSortColumn], getResources());
            setStatusText(String.format(Locale.getDefault(), fmt, col));
        });
	}// addSortButton

	// create list of comparators for right hand table columns
	private void initFileSortColumns()
	{
		comparators = new ArrayList<>();
		// Each entry here matches the comparator at the same index.
		rhSortColumnMap = new int[2];

		comparators.add(new FileDateComparator());
		// Each map value is passed to RaceUtils.sortColumnToString to label the status text.
		rhSortColumnMap[0] = 11;

		comparators.add(new FileNameComparator());
		rhSortColumnMap[1] = 0;

		rhSortColumn = 0;			// default to sort on date
	}// initFileSortColumns

	//---------------------------------------------------------------------------
	//
	// FUNCTION
	//	  enumDocuments
	//
	// PURPOSE
	//	  return list of .txt, .csv, .xlsx files from documents folder
	//
	// PARMS
	//	  none
	//
	// RETURNS
	//    ArrayList<File> - ArrayList of files in this folder
	//
	//---------------------------------------------------------------------------

	private ArrayList<File> enumDocuments()
	{
		ArrayList<File> docs = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= 30)
			docs.add(new File(getString(R.string.select_startlist_lc)));
		else
		{
			File root = FileUtils.getExternalDocumentDirectory(this);
			if (root != null)
			{
				Log.d("DB", String.format("Root folder:%s", root.getPath()));
				// Extensions are matched without regard to case, so "LIST.CSV" is included.
				File[] files = root.listFiles((dir, name) -> name.toLowerCase(Locale.getDefault()).endsWith(".txt")
						|| name.toLowerCase(Locale.getDefault()).endsWith(".csv")
						|| name.toLowerCase(Locale.getDefault()).endsWith(".xlsx"));

				// listFiles can return null, for example when the folder cannot be read; the list
				// then stays empty.
				if (files != null)
					Collections.addAll(docs, files);
			}
			else
				showAlert(getResources().getString(R.string.error_external_storage), true);
		}

		// apply current sort criteria
		Collections.sort(docs, comparators.get(rhSortColumn));

		return docs;
	}// enumDocuments

	//=================================================================================
	//
	// DocumentListAdapter
	//
	//=================================================================================

    public class DocumentListAdapter extends ListViewAdapter
	{
		@Override
		public int getCount()
		{
			return documents.size();
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public Object getItem(int position)
		{
			return documents.get(position);
		}

		// Create a new ViewHolder for the row and save off reference to its fields
		private class Holder
		{
			public TextView nameView;
			public TextView timeView;
			public ImageView minusView;
			public ImageView deleteView;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
            DocumentListAdapter.Holder holder;
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.documentrow, parent, false);
				holder = new DocumentListAdapter.Holder();

				holder.nameView = view.findViewById(R.id.filename);
				holder.timeView = view.findViewById(R.id.filetime);
				holder.minusView = view.findViewById(R.id.minus);
				holder.deleteView = view.findViewById(R.id.delete);

				view.setTag(holder);
			}
			else
			{
				holder = (DocumentListAdapter.Holder)view.getTag();
				// A recycled row may have come from the API 30 branch or from edit mode, so
				// visibility and image are reset before the row is filled.
				holder.minusView.setVisibility(View.GONE);
				holder.deleteView.setVisibility(View.GONE);
				holder.deleteView.setImageResource(R.drawable.redx);
			}

			// get the document
			File file = (File)getItem(position);

			// populate the row
			holder.nameView.setText(file.getName());
			// Below API 30, each row shows the file's last modified date and time.
			if (Build.VERSION.SDK_INT < 30)
			{
				Date date = new Date(file.lastModified());
				String dateTime = String.format("%s, %s", dateFormat.format(date), timeFormat.format(date));
				holder.timeView.setText(dateTime);

				// minus to initaiate delete, delete button (redx)
				if (edit)
				{
					holder.minusView.setVisibility(View.VISIBLE);
					// The position is stored as the view's tag because recycled views are reused
					// for different rows.
					holder.minusView.setTag(position);
					holder.minusView.setOnClickListener(v -> {
                        // Arms this row and redraws the list, so the red button appears only on
                        // the row whose position equals deletePosition.
                        deletePosition = (Integer) v.getTag();
                        ((DocumentListAdapter) listView.getAdapter()).dataSetChanged();
                    });

					holder.deleteView.setVisibility(position == deletePosition ? View.VISIBLE : View.GONE);
					holder.deleteView.setTag(position);
					holder.deleteView.setOnClickListener(v -> {
                        File target = (File) getItem((Integer) v.getTag());
                        // The entry is removed from the list only if the file was actually
                        // deleted; either way the row is disarmed and the list refreshed.
                        if (target.delete())
                            documents.remove(deletePosition);
                        deletePosition = -1;
                        ((DocumentListAdapter) listView.getAdapter()).dataSetChanged();
                    });
				}
			}
			else
			{
				holder.timeView.setText(getString(R.string.txt_or_csv));
				// From API 30 on, the delete view is reused to show an arrow on the prompt row.
				holder.deleteView.setImageResource(R.drawable.arrowlarge);
				holder.deleteView.setVisibility(View.VISIBLE);
			}

			return view;
		}
	} // DocumentListAdapter

	//=================================================================================
	//
	// DELETE MODE
	//
	//=================================================================================

	// toggle on/off edit mode (hides or shows the minus icons)
	protected void toggleDeleteMode()
	{
		// Every toggle clears any armed deletion.
		edit = !edit;
		deletePosition = -1;
		Resources resources = getResources();

		if (edit)
		{
			// remember button titles and id values
			leftNavText = navBar.getLeftButtonText();
			// The button texts are saved so that leaving delete mode can restore them.
			rightNavText = navBar.getRightButtonText();
			navBar.hideLeftButton(true);
			navBar.hideRightButton(false);
			navBar.createRightDoneButton();

			// The Done button on the right calls this method again to leave delete mode.
			setRightButtonOnClickListener(view -> {
				toggleDeleteMode();
				return true;
			});

			deleteToolbarButton(deleteButton);
			deleteToolbarButton(sortButton);

			// The ids are zeroed after the buttons are removed; leaving delete mode adds the
			// buttons again and stores the new ids.
			sortButton = deleteButton = 0;
			setStatusText(resources.getString(R.string.delete_template_file));
		}
		else
		{
			navBar.hideLeftButton(false);
			navBar.setDefaultImages();
			navBar.setLeftButtonText(leftNavText);
			navBar.setRightButtonText(rightNavText);
			// The right button stays hidden if it had no text before delete mode, as set up in
			// onCreate.
			navBar.hideRightButton(TextUtils.isEmpty(rightNavText));

			addSortButton();
			addDeleteButton();
			setStatusText(resources.getString(R.string.select_template_file));
		}
		((DocumentListAdapter)listView.getAdapter()).dataSetChanged();
	}

}// DocumentBrowser
