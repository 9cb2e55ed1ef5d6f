/*
 * Turns the navigation bar's title into a button that opens a popup menu of the screens below the
 * current one on the application's navigation stack, so the user can jump back to any of them or
 * to a home screen. init swaps the inherited title view for the button and its image, and the
 * title accessors read and write whichever of the two is visible. setTitleMenu relies on the
 * context and button that init stores. It reads the stack once to build the menu labels, and its
 * click handler later maps the chosen position back to a stack entry and starts that activity.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class SpinnerNavBar extends NavigationBar {

    private ImageView titleImage;
    private Button titleButton;
    /**
     * Told the target just before navigation starts; it receives null when the home entry is
     * picked.
     */
    private NavigateTo navigateCallback;
    /**
     * Kept from init for the home label, the popup and the navigation intents.
     */
    private Context context;

    public Class<?> getHomeActivity() {
        return homeActivity;
    }

    public void setHomeActivity(Class<?> homeActivity) {
        this.homeActivity = homeActivity;
    }

    public boolean isGoToMainActivity() {
        return goToMainActivity;
    }

    public void setGoToMainActivity(boolean goToMainActivity) {
        this.goToMainActivity = goToMainActivity;
    }

    /**
     * Stack entry type at which the menu walk stops; when null the menu always ends with a generic
     * home entry that opens MainActivity.
     */
    private Class<?> homeActivity;
    /**
     * When true, the home entry shows the generic home label and opens MainActivity even if
     * homeActivity is set.
     */
    private boolean goToMainActivity;

    public interface NavigateTo {
        void willNavigateTo(Activity activity);
    }

    public SpinnerNavBar(Context context) {
        super(context);
    }

    public SpinnerNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerNavBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The bar starts in spinner mode, with the button and image shown in place of the inherited
     * title text.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        this.context = context;
        titleImage = findViewById(R.id.titleImage);
        titleButton = findViewById(R.id.titleButton);
        title.setVisibility(GONE);
        titleButton.setVisibility(VISIBLE);
        titleImage.setVisibility(VISIBLE);
    }

    @Override
    public String getTitle() {
        // Reading from the visible view keeps the text right across hideSpinner and showSpinner.
        if (titleButton.getVisibility() == VISIBLE) {
            return titleButton.getText().toString();
        } else {
            return super.getTitle();
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleButton.getVisibility() == VISIBLE) {
            titleButton.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    public void hideSpinner() {
        if (titleButton.getVisibility() == VISIBLE) {
            // This must run while the button is still visible, because getTitle reads the plain
            // title once the button is gone.
            super.setTitle(getTitle());
            titleButton.setVisibility(GONE);
            titleImage.setVisibility(GONE);
            title.setVisibility(VISIBLE);
        }
    }

    public void showSpinner() {
        if (titleButton.getVisibility() != VISIBLE) {
            titleButton.setVisibility(VISIBLE);
            titleImage.setVisibility(VISIBLE);
            title.setVisibility(GONE);
            // This runs after the button becomes visible, so setTitle writes to the button rather
            // than the plain title.
            setTitle(super.getTitle());
        }
    }

    public void setTitleMenu(Activity activity, NavigateTo navigateBack) {
        // Passing no current activity makes the walk start at the very top of the stack.
        setTitleMenu(activity, null, navigateBack);
    }

    public void setTitleMenu(
            Activity activity, Activity thisActivity,
            NavigateTo navigateCallback) {
        this.navigateCallback = navigateCallback;
        final List<String> subtitles = new ArrayList<>();
        ArrayList<Activity> acts = FenraroApplication.getInstance().getNavigationStack();
        int startPos = acts.size() - 1;
        if (thisActivity != null) {
            // Start below thisActivity; ends at -1 when it is not on the stack
            int i = startPos;
            for (; i >= 0; i--) {
                if (acts.get(i) == thisActivity) {
                    // Step past the match so the walk begins below it; a match at index 0 leaves
                    // startPos at -1, so only the home entry is listed.
                    i--;
                    break;
                }
            }
            startPos = i;
            // When thisActivity is not on the stack, the walk starts from the top of the stack.
            if (startPos < 0 && !acts.contains(thisActivity)) {
                startPos = acts.size() - 1;
            }
        }
        boolean containsHome = false;
        // Example: with stack [Main, Home, A, B, C] where Home is homeActivity and C is
        // thisActivity, the labels are B, A and then Home's title or the home label, and the walk
        // stops there.
        for (int i = startPos; i >= 0; i--) {
            if (acts.get(i) instanceof BaseActivity) {
                if (homeActivity != null && homeActivity.isInstance(acts.get(i))) {
                    if (goToMainActivity) {
                        subtitles.add(context.getString(R.string.home));
                    } else {
                        subtitles.add(((BaseActivity) acts.get(i)).navBar.getTitle());
                    }
                    containsHome = true;
                    break;
                } else {
                    subtitles.add(((BaseActivity) acts.get(i)).navBar.getTitle());
                }
            }
        }
        // The generic home entry is added only when the walk did not already end on the home
        // activity.
        if (homeActivity == null || !containsHome) {
            subtitles.add(context.getString(R.string.home));
        }
        // A one-element array lets the lambdas record and later restore the dimmed view, since a
        // captured local cannot be reassigned inside them.
        final ViewGroup[] parentViews = {null};
        this.titleButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(context, this.findViewById(R.id.navbarLogo));
            for (int i = 0; i < subtitles.size(); i++) {
                // Each item's id is its position in subtitles, which the click handler uses to
                // find the target.
                popupMenu.getMenu().add(0, i, 0, subtitles.get(i)).setOnMenuItemClickListener(item -> {
                    int navigateToIndex = item.getItemId();
                    if (navigateToIndex >= 0) {
                        Intent intent;
                        // The last menu entry is always the home destination
                        if (navigateToIndex == (popupMenu.getMenu().size() - 1)) {
                            intent = new Intent(context,
                                    (homeActivity == null || goToMainActivity) ? MainActivity.class : homeActivity);
                            if (this.navigateCallback != null) {
                                this.navigateCallback.willNavigateTo(null);
                            }
                        } else {
                            // Positions count down from the entry just below the top: with 5
                            // activities, position 0 gives index 3 and position 2 gives index 1;
                            // out-of-range results do nothing.
                            int navigateToAct = acts.size() - navigateToIndex - 2;
                            if (navigateToAct < 0 || navigateToAct >= acts.size()) {
                                return true;
                            }
                            Log.d("SPNB", String.format("Navigate back to %d, %s",
                                    navigateToAct, acts.get(navigateToAct).getClass()));
                            intent = new Intent(context, acts.get(navigateToAct).getClass());
                            if (this.navigateCallback != null) {
                                this.navigateCallback.willNavigateTo(acts.get(navigateToAct));
                            }
                        }
                        // If the target is already in the task, these flags reuse that instance
                        // and finish the activities above it instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FenraroApplication.getInstance().popToActivity(
                                intent.getComponent().getClassName());
                        context.startActivity(intent);
                    }
                    return true;
                });
            }
            // Full opacity comes back whenever the menu closes, whether an item was chosen or not.
            popupMenu.setOnDismissListener(
                    menu -> {
                        if (parentViews[0] != null) {
                            parentViews[0].setAlpha(1.0f);
                        }
                    });
            // The activity's content is dimmed to half opacity while the menu is open.
            ViewGroup parentView = activity.findViewById(android.R.id.content);
            parentViews[0] = parentView;
            if (parentViews[0] != null) {
                parentViews[0].setAlpha(0.5f);
            }
            popupMenu.show();
        });

    }
}
