/*
 * Base for the app's screens. onCreate has the subclass set its layout, then either shows the Up
 * arrow or hides the action bar. onPostCreate passes the theme's toolbar colour to the subclass
 * and schedules onDelayedAdLoad one second later on the screen's handler, and onDestroy cancels
 * that post. Up either finishes a detail screen or restarts the first parent class that the
 * package manager knows as an activity of this app. Subclasses answer the abstract questions
 * (toolbar on, detail screen, parent reachable, parent class names) that drive these steps.
 */
package com.selvario.kou.samo_zaein;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's content view and its action bar (title, Up to a
 * parent screen), hands the screen the toolbar's colours, and tells it when its ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Ads load this long after the screen is created, once its own work has started.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created with the screen on the main thread, so the delayed ad load also runs on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * A single Runnable instance, so that onDestroy's removeCallbacks can find and drop the
     * pending post.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go Up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * True in the "material" navigation style, where the toolbar offers Up, when one of the
         * screen's parent classes (getParentClassNamesArray) is a screen of this app.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }
    }

    /**
     * The first of the screen's parent classes that the app declares as an activity, or null.
     */
    static String findParent(Activity activity) {
        // Only AndromoActivity subclasses declare parent classes; any other activity has no
        // parent.
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        if (parents != null) {
            for (String parent : parents) {
                try {
                    // getActivityInfo throws NameNotFoundException when no activity of that class
                    // is declared in this app's package, so the loop moves on. For example,
                    // parents {"A", "B"} with only B declared give "B", and none declared gives
                    // null.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
        }
        return null;
    }

    /**
     * Calls setContentView() before the action bar is set up, so a subclass that calls
     * super.onCreate first finds its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows for a detail screen, which closes itself, and for a screen
                // whose parent the subclass reports reachable; onOptionsItemSelected handles the
                // same two cases.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Once the subclass's onCreate is done: the toolbar's background (the theme's colorPrimary,
     * -1 when it has none) goes to onToolbarSwatchReady, with -1 for the text colour (the toolbar
     * theme's own); the ads may load a moment later.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Drops a load still waiting when the screen goes before its delay ends, so
        // onDelayedAdLoad never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up closes a detail screen, and otherwise returns to the parent screen when one is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // Both the subclass's isParentReachable and a parent declared as an activity are
            // needed; with either missing, the event falls through to super.
            String parent = isParentReachable() ? findParent(this) : null;
            if (parent != null) {
                Intent intent = new Intent().setComponent(new ComponentName(this, parent));
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent forward and
                // closes the screens above it in the task, instead of stacking a second copy; this
                // screen finishes either way.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items with inflater: the
     * menu shows unless hideMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // Activity's own onCreateOptionsMenu returns true, so the result is in effect !hideMenu.
        // Returning false keeps the menu from showing.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called on the main thread once the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's colours: backgroundColor, or -1 for none, and the colour of its text, or -1
     * for the toolbar theme's own.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen goes Up by closing, back to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Checked together with findParent: Up starts a parent only when this is true and a declared
     * parent class exists.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens this one is reached from.
     */
    public abstract String[] getParentClassNamesArray();

    // The screens also answer these; nothing in this app reads the answers, as it has no
    // analytics service and its windows keep the theme's colours.

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();
}
