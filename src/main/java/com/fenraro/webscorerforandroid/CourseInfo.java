/*
 * Screen showing a stored course's name, creation time and elapsed race time, above a five-row
 * list of options. onCreate reads the course id from the launching intent, loads the course from
 * the database and closes the screen if none is found; onStart then fills the labels. doOption
 * handles a tapped row by matching its position against the constants EXPORT_GPX to
 * DELETE_RESULTS. Deletion waits for a confirm dialog, whose tag comes back through
 * confirmedClicked.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CourseInfo extends CoursesActivity {

	private ListView optionsList;
	private long courseId;
	private AutoResizeTextView courseName;
	private TextView courseDate;
	private TextView racerTime;

	private Course course;

	/**
	 * These values match the row positions used by getItem, so reordering the rows means changing
	 * these constants too.
	 */
	private static final int EXPORT_GPX = 0;
	private static final int EMAIL_GPX = 1;
	private static final int VIEW_RESULTS = 2;
	private static final int POST_RESULTS = 3;
	private static final int DELETE_RESULTS = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.course_info);
		
		Intent intent = getIntent();
		
		courseId = intent.getLongExtra("CourseId", 0);
		// Used here only to choose the back button's label.
		boolean finished = intent.getBooleanExtra("CourseFinished", false);
		course = theApp.getDatabase().getCourseById(courseId, true);
		// A missing course ends the activity before the views are looked up.
		if (course == null) {
			stopActivity(true);
			return;
		}
		
		Resources res = getResources();
		navBar.setLeftButtonText(res.getString(finished ? R.string.races_uc : R.string.gps_races));
		navBar.hideRightButton(true, navBar.getLeftButtonText());
		navBar.setTitle(res.getString(R.string.gps_info));
		((SpinnerNavBar)navBar).setTitleMenu(this, null);
		addToolbarHelp();

		courseName = (AutoResizeTextView) findViewById(R.id.coursename);
		courseDate = (TextView) findViewById(R.id.coursetime);
		racerTime = (TextView) findViewById(R.id.racertime);
		
		optionsList = (ListView) findViewById(R.id.options);
		optionsList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// Fixed at five rows, one per option constant.
				return(5);
			}

			@Override
			public Object getItem(int location) {
				// Positions outside 0 to 4 give an empty string.
				Object item = "";
				if (location == 0) {
					item = getString(R.string.export_gpx);
				}
				else if (location == 1) {
					item = getString(R.string.email_gpx);
				}
				else if (location == 2) {
					item = getString(R.string.view_results_on_web);
				}
				else if (location == 3) {
					item = getString(R.string.postrace);
				}
				else if (location == 4) {
					item = getString(R.string.delete_results);
				}
				return(item);
			}

			@Override
			public long getItemId(int location) {
				return location;
			}

			@Override
			public View getView(int location, View curView, ViewGroup root) {
				// Recycled rows are reused, so each call must set the text and the image again.
				if (curView == null) {
					curView = getLayoutInflater().inflate(R.layout.listrow_imgright, root, false);
				}
				TextView view = (TextView) curView.findViewById(R.id.rowview);
				view.setText((String)getItem(location));
				ImageView image = (ImageView) curView.findViewById(R.id.rowimage);
				image.setImageResource(R.drawable.arrowlarge);
				return(curView);
			}
		});
		
		optionsList.setOnItemClickListener((parent, view, position, id) -> doOption(position));
		
		setGestureHandler();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateControls();
	}
	
	private void updateControls() {
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		courseName.setText(course.getName());
		courseDate.setText(dateFormat.format(new Date(course.getTime())));
		// getLocations loads from the database if the list is empty; the last location's race time
		// is shown, and with no locations the label ends blank after its prefix.
		ArrayList<RacerLocation> locations = course.getLocations();
		String timeText = locations.size() > 0 ? Racer.formatTime(locations.get(locations.size()-1).getRaceTime(),
						10) : "";
		racerTime.setText(String.format("%s %s", getString(R.string.since_start), timeText));
	}
	
	private void doOption(int which) {
		if (which == EXPORT_GPX) {
			serializeCourse(course, 1);
		}
		else if (which == EMAIL_GPX) {
			serializeCourse(course, 0);
		}
		else if (which == VIEW_RESULTS) {
			String url = String.format("%s%d", FenraroApplication.resultUrl(), course.getWsResultId());
			new UrlNavigator(CourseInfo.this).navigate(url, theApp.getAccountName(), theApp.getAccountPassword(),
					null, null);
		}
		else if (which == POST_RESULTS) {
			setStatusText("");
			postCourse(course, false);
		}
		else if (which == DELETE_RESULTS) {
			// Deletion happens only after confirmation; DELETE_RESULTS is passed as the tag so
			// that confirmedClicked can recognise it.
			showConfirmDialog(String.format(getString(R.string.delete_course), course.getName()),
					DELETE_RESULTS, getString(R.string.Yes), getString(R.string.No));
		}
	}	
	
	@Override
	protected void confirmedClicked(long tag) {
		if (tag == DELETE_RESULTS) {
			// Removes the course from the database, then closes the screen, since it would
			// otherwise show a deleted course.
			Course.deleteCourse(course);
			this.stopActivity();
		}
	}
	
}
