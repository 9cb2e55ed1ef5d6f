/*
 * Lists the GPS-recorded courses for the current account and lets the user open, export, post or
 * delete them. onCreate attaches an adapter that reads the shared `courses` field and then fills
 * that field from the database. Tapping a row opens the info screen when the course has results,
 * and shows an options dialog otherwise. Opening the info screen sets `reload`, so onStart
 * re-reads the list when this screen is shown again. onStart also adds or removes the toolbar's
 * delete-all button depending on whether any courses remain.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RecordedCourses extends CoursesActivity {

    /**
     * Toolbar id of the delete-all button, with 0 meaning no button; onStart checks for 0 so the
     * button is never added twice.
     */
    private int deleteAllButton;
    private ArrayList<Course> courses;
    private ListView courseList;
    /**
     * Set after launching the course info screen, so the next onStart re-reads courses from the
     * database and refreshes the adapter.
     */
    private boolean reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorded_courses);
        navBar.setLeftButtonText(getString(R.string.tracking));
        navBar.setTitle(getString(R.string.gps_races));
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        ((SpinnerNavBar) navBar).setTitleMenu(this, null);
        addToolbarHelp();

        courseList = (ListView) findViewById(R.id.courselist);
        courseList.setAdapter(new CourseAdapter());
        courseList.setOnItemClickListener((adapterView, view, i, l) -> {
            // Positions at or past the end of courses are ignored, so the get below cannot go out
            // of range.
            if (i >= courses.size())
                return;
            Course course = courses.get(i);
            if (course.hasResults())
                showCourseInfo(course);
            else
                showCourseOptionDialog(i);
        });

        loadCourses();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (theApp.canResume())
            theApp.clearResumeStack();

        if (reload) {
            loadCourses();
            ((CourseAdapter) courseList.getAdapter()).dataSetChanged();
            reload = false;
        }

        // Keeps the delete-all button in step with the list: it is added when courses exist and
        // none is shown yet, and removed with its id reset to 0 when the list is empty.
        if (courses.size() > 0) {
            if (deleteAllButton == 0) {
                deleteAllButton = toolBar.addButton("deleteall", getString(R.string.delete_all), v -> showConfirmDialog());
            }
        } else {
            toolBar.deleteButton(deleteAllButton);
            deleteAllButton = 0;
        }
    }

    /**
     * Replaces the courses field with a fresh list rather than editing it; the adapter reads the
     * field on every call, so callers only need dataSetChanged afterwards.
     */
    private void loadCourses() {
        DatabaseOpenHelper database = theApp.getDatabase();
        courses = database.findCourses(theApp.getAccountId());
    }

    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.delete_all_names), getString(R.string.gps_races)));
        builder.setPositiveButton(getString(R.string.Yes), (dialogInterface, i) -> {
            DatabaseOpenHelper database = theApp.getDatabase();
            database.beginTransaction();
            try {
                // Walks backwards so that removing by index never shifts the entries still to be
                // visited; all deletions share one transaction, and if one throws, endTransaction
                // runs without setTransactionSuccessful and the database changes roll back.
                for (int index = courses.size() - 1; index >= 0; index--) {
                    Course.deleteCourse(courses.get(index));
                    courses.remove(index);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ((ListViewAdapter) courseList.getAdapter()).dataSetChanged();

            toolBar.deleteButton(deleteAllButton);
            deleteAllButton = 0;
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(getString(R.string.No), (dialogInterface, i) ->
                dialogInterface.dismiss()
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showCourseInfo(Course course) {
        HashMap<String, Object> additionalProperties = new HashMap<>();
        additionalProperties.put("CourseId", course.getId());
        startActivity(CourseInfo.class, 0, additionalProperties);
        reload = true;
    }

    private void showCourseOptionDialog(int courseIndex) {
        Resources res = getResources();
        Course course = courses.get(courseIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String str = res.getString(R.string.select_action_for);
        TextView textView = new TextView(this);
        textView.setPadding(10, 5, 5, 5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        textView.setText(String.format(str, course.getName()));
        builder.setCustomTitle(textView);
        // The longer item array, which includes a post entry, is used only for courses that are
        // public and have results.
        builder.setItems(!course.isPrivate() && course.hasResults() ?
                        R.array.gps_race_option_post : R.array.gps_race_option,
                (dialog, item) -> {
                    int options = 0;
                    // The post-increments make the first test compare item with 0 and the second
                    // with 1, so items 0 and 1 both reach serializeCourse with the chosen index.
                    if (item == options++ || item == options++) // 0, 1
                        serializeCourse(course, item);
                    else {
                        // Without the post option, later items shift up by one
                        if (course.isPrivate() || !course.hasResults()) ++item;
                        // For example, the third entry (item 2) of the shorter list becomes 3 and
                        // deletes the course, while in the post list it stays 2 and posts it.
                        if (item == options++) // 2
                            postCourse(course, true);
                        else if (item == options++) //3
                            deleteCourse(course);
                    }
                    dialog.dismiss();
                }
        );

        AlertDialog dialog = builder.create();
        // Outside taps are ignored, so the dialog closes only by choosing an entry or by back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void deleteCourse(Course course) {
        Course.deleteCourse(course);
        // Removes the entry by object rather than by index, so the index used to open the dialog
        // does not matter here.
        courses.remove(course);
        ((ListViewAdapter) courseList.getAdapter()).dataSetChanged();
    }

    /**
     * Reads the activity's courses field directly; getCount guards against null because the
     * adapter is attached in onCreate before loadCourses runs.
     */
    public class CourseAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            return courses != null ? courses.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return courses.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Holder holder;
            // Standard view-holder reuse: a new row is inflated and tagged only when there is no
            // recycled view, otherwise the tagged holder is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listrow_details, viewGroup, false);
                holder = new Holder();
                holder.title = (TextView) convertView.findViewById(R.id.rowview);
                holder.subTitle = (TextView) convertView.findViewById(R.id.help);
                holder.rowImage = (ImageView) convertView.findViewById(R.id.rowimage);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Course course = (Course) this.getItem(position);
            holder.title.setText(course.getName());
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            String courseTime = "";
            ArrayList<RacerLocation> locations = course.getLocations();
            if (locations.size() > 0)
                courseTime = String.format("Time: %s", Racer.formatTime(locations.get(locations.size() - 1).getRaceTime()), 10);
            // Private courses and courses with no time show only the time text (possibly empty);
            // others show the course date and time followed by the race time.
            if (course.isPrivate() || courseTime.length() == 0)
                holder.subTitle.setText(courseTime);
            else
                holder.subTitle.setText(String.format("%s - %s", format.format(new Date(course.getTime())), courseTime));

            // The icon matches what a tap does: an arrow for courses that open the info screen,
            // dots for courses that open the options dialog.
            if (course.hasResults())
                holder.rowImage.setImageResource(R.drawable.arrowlarge);
            else
                holder.rowImage.setImageResource(R.drawable.vertical_dots);
            return convertView;
        }

        class Holder {
            public TextView title;
            public TextView subTitle;
            public ImageView rowImage;
        }
    }

}
