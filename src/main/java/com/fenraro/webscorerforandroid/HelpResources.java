/*
 * Lists help and support resources and opens the one tapped. Depending on the row, that is a
 * bundled HTML page in WebViewPanel, the feedback form, or a link in an external viewer. Row text
 * comes from a string array, and each row's icon comes from a parallel images array filled in
 * onCreate. A tap maps its position to an index and switches on that index's icon. Where rows
 * share an icon, the index is compared with fixed thresholds to pick the target. Bundled pages are
 * named by a keys entry plus ".htm" and are sent with the versions entry in the same slot.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class HelpResources extends BaseActivity {
  /**
   * Public file-name constants. They hold the same strings as keys[FAN_TUTORIAL] and
   * keys[PRO_TUTORIAL].
   */
  public static final String FAN_HELP_FILE = "FanTutorials";
  public static final String PRO_HELP_FILE = "ProTutorials";
  /**
   * Slot of the pricing entry in keys and versions.
   */
  public static final int PRICING_INFO = 14;
  /**
   * Slots into keys and versions. Each constant names the page whose file name and version sit at
   * that position.
   */
  private static final int TUTORIAL_INTRO = 0;
  private static final int FAN_TUTORIAL = 1;
  private static final int PRO_TUTORIAL = 2;
  private static final int POST_RESULTS_TUTORIAL = 3;
  private static final int POST_STARTLIST_TUTORIAL = 4;
  private static final int REGISTRATION_TUTORIAL = 5;
  private static final int SERIES_TUTORIAL = 6;
  private static final int FAQ = 7;
  private static final int VIDEOS_INACTION = 8;
  private static final int VIDEOS_TIMING = 9;
  private static final int TESTIMONIALS = 10;
  private static final int CONTACT_US = 11;
  private static final int VERSION_HISTORY = 12;
  private static final int KNOWN_ISSUES = 13;
  /**
   * Row indices, not keys slots. They split rows that share one icon, so they must track the order
   * of the help_resources string array.
   */
  private static final int VIDEO_PRO_INDEX = 15;
  private static final int REGISTRATION_VIDEO_INDEX = 4;
  private static final int TUTORIAL_PRO_INDEX = 6;
  private static final int TUTORIAL_REGISTRATION_INDEX = 9;
  private static final int RESULT_SERIES_TOOL_INDEX = 10;
  /**
   * keys and versions are parallel: entry i of each gives one page's file name and version. Both
   * must keep the same length and order.
   */
  public static final String[] keys = {
    "TutorialIntro",
    "FanTutorials",
    "ProTutorials",
    "PostTxtResults",
    "PostTxtStartlist",
    "RaceRegistration",
    "ResultsSeries",
    "FAQ",
    "VideosInAction",
    "VideosTutorial",
    "Testimonials",
    "ContactUs",
    "VersionHistory",
    "KnownIssues",
    "PricingInfo"
  };
  /**
   * Version strings passed to WebViewPanel as FileVersion, matched to keys by position.
   */
  public static final String[] versions = {
    "1.0", "1.55", "1.86", "1.36", "1.1", "1.1", "1.0", "2.41", "1.0", "2.2", "1.37", "1.39",
    "2.45", "2.4", "3.05"
  };
  /** Name of option. */
  private String[] options;
  /** Options ListView. */
  private ListView listView;

  /** Icons to illustrate option. */
  private int[] images;
  /** Array adapter for ListView. */
  private ResourceListAdapter listAdapter;
  /** Pro version. */
  private boolean pro;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.listviewpanel);
    pro = theApp.isPro();

    Resources resources = getResources();
    navBar.hideRightButton(true);

    navBar.setLeftButtonText(resources.getString(R.string.home));
    navBar.setTitle(resources.getString(R.string.help_resources));
    setStatusText(resources.getString(R.string.choose_option));
    addToolbarHelp();
    setGestureHandler();

    // images is written at indices 0 to 20, so help_resources must have at least 21 entries or
    // ArrayIndexOutOfBoundsException is thrown. Any extra rows keep icon 0, which matches no case
    // in startNextActivity, so tapping them does nothing.
    options = resources.getStringArray(R.array.help_resources);
    images = new int[options.length];
    // The icon is also the row's action key in startNextActivity, so changing an icon here also
    // changes what that row opens.
    images[0] = R.drawable.resources_racereg;
    images[1] = R.drawable.resources_reviews;
    images[2] = R.drawable.blog;
    images[3] = R.drawable.resources_videopro;
    images[4] = R.drawable.resources_videopro;
    images[5] = R.drawable.resources_tutorial_pro;
    images[6] = R.drawable.resources_tutorial_pro;
    images[7] = R.drawable.resources_postresults;
    images[8] = R.drawable.resources_poststlist;
    images[9] = R.drawable.resources_racereg;
    images[10] = R.drawable.resources_postresults;
    images[11] = R.drawable.resources_faq;
    images[12] = R.drawable.resources_reportbug;
    images[13] = R.drawable.resources_reqfeat;
    images[14] = R.drawable.resources_videofan;
    images[15] = R.drawable.resources_videopro;
    images[16] = R.drawable.resources_gotosite;
    images[17] = R.drawable.resources_testimonials;
    images[18] = R.drawable.resources_contactus;
    images[19] = R.drawable.resources_versionhist;
    images[20] = R.drawable.resources_knownissues;

    listView = findViewById(R.id.list);
    listAdapter = new ResourceListAdapter();
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(
        (parent, view, position, id) -> {
          startNextActivity(position);
        });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Refreshes the list only when the pro status has changed since the last check.
    if (pro != theApp.isPro()) {
      pro = theApp.isPro();
      listAdapter.dataSetChanged();
    }
  }

  private void startNextActivity(int position) {
    // Every lookup goes through positionToIndex, so text, icon and action all follow the same
    // mapping.
    int index = listAdapter.positionToIndex(position);
    HashMap<String, Object> extras;
    // Dispatches on the icon rather than the position. For example, rows 0 and 9 both show
    // resources_racereg and are told apart by the index test inside that case.
    switch (images[index]) {
      case R.drawable.blog:
        {
          Uri uri = Uri.parse("http://www.fenraro.com/blog");
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
          break;
        }
      case R.drawable.resources_tutorial_fan:
        extras = new HashMap<>();
        extras.put("Title", "Tutorial FAN");
        extras.put("FileName", keys[FAN_TUTORIAL] + ".htm");
        extras.put("FileVersion", versions[FAN_TUTORIAL]);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_tutorial_pro:
        extras = new HashMap<>();
        // Row 5 (5 < TUTORIAL_PRO_INDEX, which is 6) opens the intro tutorial. Row 6 opens the PRO
        // tutorial.
        if (index < TUTORIAL_PRO_INDEX) {
          extras.put("Title", "Tutorial Intro");
          extras.put("FileName", keys[TUTORIAL_INTRO] + ".htm");
          extras.put("FileVersion", versions[TUTORIAL_INTRO]);
        } else {
          extras.put("Title", "Tutorial PRO");
          extras.put("FileName", keys[PRO_TUTORIAL] + ".htm");
          extras.put("FileVersion", versions[PRO_TUTORIAL]);
        }
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_gotosite:
        Uri uri = Uri.parse("http://www.fenraro.com");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        break;
      case R.drawable.resources_testimonials:
        extras = new HashMap<>();
        extras.put("Title", "Testimonials");
        extras.put("FileName", keys[TESTIMONIALS] + ".htm");
        extras.put("FileVersion", versions[TESTIMONIALS]);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_postresults:
        extras = new HashMap<>();
        // Row 7 (below 10) gets the .TXT results page. Row 10 gets the result series tool.
        if (index < RESULT_SERIES_TOOL_INDEX) {
          extras.put("Title", "Post .TXT results");
          extras.put("FileName", keys[POST_RESULTS_TUTORIAL] + ".htm");
          extras.put("FileVersion", versions[POST_RESULTS_TUTORIAL]);
        } else {
          extras.put("Title", "Result Series Tool");
          extras.put("FileName", keys[SERIES_TUTORIAL] + ".htm");
          extras.put("FileVersion", versions[SERIES_TUTORIAL]);
        }
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_poststlist:
        extras = new HashMap<>();
        extras.put("Title", "Post .TXT start lists");
        extras.put("FileName", keys[POST_STARTLIST_TUTORIAL] + ".htm");
        extras.put("FileVersion", versions[POST_STARTLIST_TUTORIAL]);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_racereg:
        extras = new HashMap<>();
        // Row 0 (below 9) opens an external page. Row 9 opens the bundled registration page.
        if (index < TUTORIAL_REGISTRATION_INDEX) {
          Uri uriLink = Uri.parse("https://www.fenraro.com/resources/steps-organize-race");
          startActivity(new Intent(Intent.ACTION_VIEW, uriLink));
        } else {
          extras.put("Title", "Race Registration");
          extras.put("FileName", keys[REGISTRATION_TUTORIAL] + ".htm");
          extras.put("FileVersion", versions[REGISTRATION_TUTORIAL]);
          startActivity(WebViewPanel.class, 0, extras, true);
        }
        break;
      case R.drawable.resources_faq:
        extras = new HashMap<>();
        extras.put("Title", "FAQ");
        extras.put("FileName", keys[FAQ] + ".htm");
        extras.put("FileVersion", versions[FAQ]);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_videofan:
        extras = new HashMap<>();
        extras.put("Title", "In Action Videos");
        extras.put("FileName", keys[VIDEOS_INACTION] + ".htm");
        extras.put("FileVersion", versions[VIDEOS_INACTION]);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_videopro:
        {
          // Rows 3 and 4 are both below 15 and open external videos. Row 3 takes the first link
          // because 3 < REGISTRATION_VIDEO_INDEX (4), and row 4 takes the second. Row 15 opens the
          // bundled timing tutorials page.
          if (index < VIDEO_PRO_INDEX) {
            Uri uriLink;
            if (index < REGISTRATION_VIDEO_INDEX)
              uriLink = Uri.parse("http://www.youtube.com/watch?v=91x6AHmh_Rg");
            else uriLink = Uri.parse("http://www.youtube.com/watch?v=YSnp-Fc-Lio");
            startActivity(new Intent(Intent.ACTION_VIEW, uriLink));
          } else {
            extras = new HashMap<>();
            extras.put("Title", "Timing Tutorials");
            extras.put("FileName", keys[VIDEOS_TIMING] + ".htm");
            extras.put("FileVersion", versions[VIDEOS_TIMING]);
            startActivity(WebViewPanel.class, 0, extras, true);
          }
        }
        break;
      case R.drawable.resources_contactus:
        extras = new HashMap<>();
        extras.put("Title", "Contact Us");
        extras.put("FileName", keys[CONTACT_US] + ".htm");
        extras.put("FileVersion", versions[CONTACT_US]);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_knownissues:
        extras = new HashMap<>();
        extras.put("Title", "Known Issues");
        extras.put("FileName", keys[KNOWN_ISSUES] + ".htm");
        extras.put("FileVersion", versions[KNOWN_ISSUES]);
        // Only this page and version history add the Update flag to WebViewPanel's extras.
        extras.put("Update", true);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_versionhist:
        extras = new HashMap<>();
        extras.put("Title", "Version History");
        extras.put("FileName", keys[VERSION_HISTORY] + ".htm");
        extras.put("FileVersion", versions[VERSION_HISTORY]);
        extras.put("Update", true);
        startActivity(WebViewPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_reviews:
        // Opens the link held in the appurl string resource, logging it at debug level first.
        Uri link = Uri.parse(getString(R.string.appurl));
        Log.d("HLP", String.format("App URL:%s", link.toString()));
        startActivity(new Intent(Intent.ACTION_VIEW, link));
        break;
      case R.drawable.resources_reportbug:
        extras = new HashMap<>();
        // One FeedbackPanel handles both kinds of feedback, chosen by BugReport: true here, false
        // for the feature request below.
        extras.put("BugReport", true);
        startActivity(FeedbackPanel.class, 0, extras, true);
        break;
      case R.drawable.resources_reqfeat:
        extras = new HashMap<>();
        extras.put("BugReport", false);
        startActivity(FeedbackPanel.class, 0, extras, true);
        break;
    }
  }

  /**
   * Row source for the list, backed directly by options and images.
   */
  public class ResourceListAdapter extends ListViewAdapter {

    @Override
    public int getCount() {
      return options.length;
    }

    @Override
    public Object getItem(int position) {
      return options[positionToIndex(position)];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;

      // Reuses the recycled row view when the list offers one and inflates listrow only otherwise.
      if (convertView != null) view = convertView;
      else view = getLayoutInflater().inflate(R.layout.listrow, parent, false);

      // find the views
      TextView textView = (TextView) view.findViewById(R.id.rowview);
      String text = (String) getItem(position);
      textView.setText(text);
      ImageView imageView = (ImageView) view.findViewById(R.id.rowimage);
      int index = positionToIndex(position);
      imageView.setImageResource(images[index]);
      return view;
    }

    /**
     * Identity mapping: position and index are the same, so row n shows options[n] and images[n].
     */
    public int positionToIndex(int position) {
      return position;
    }
  }
}
