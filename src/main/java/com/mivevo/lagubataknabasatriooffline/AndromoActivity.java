/*
 * Base screen that sets up content, action bar and Up navigation for its subclasses. onCreate
 * calls the subclass's setContentView hook, then either hides the action bar or turns on its Up
 * arrow, depending on whether getParentClass finds a parent in getParentClassNamesArray.
 * onPostCreate reads the theme's primary colour and the action bar's primary text colour and
 * passes both to onToolbarSwatchReady. Picking Home restarts the parent with CLEAR_TOP and
 * finishes this screen. onRestart posts onDelayedAdLoad to the main thread.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content through the subclass's setContentView() hook, offers Up
 * to the first parent screen named by getParentClassNamesArray(), and hands the toolbar colours
 * to onToolbarSwatchReady once the content is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a look is available to a screen. "material" is available when the screen's
     * theme is a material (AppCompat) theme, i.e. it defines colorPrimary.
     */
    public static class ThemeChecker {
        /**
         * Only the "material" look is ever reported as enabled; for any other look the check ends
         * before the theme is touched. resolveAttribute answers false when the theme lacks
         * colorPrimary.
         */
        public boolean isEnabled(Context context, String look) {
            TypedValue value = new TypedValue();
            return "material".equals(look)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }

    /**
     * An activity is built on the main thread, so this handler, and everything posted to it, runs
     * on the main looper.
     */
    private final Handler handler = new Handler();

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * swatchColor is the toolbar's background colour and titleColor its title colour; -1 means
     * none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content goes in before the action bar is read, so the action bar seen next reflects
        // whatever the hook's layout set up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A disabled toolbar wins over Up: the parent class is only looked up when the toolbar
            // is shown.
            if (!isToolbarEnabled())
                actionBar.hide();
            else if (getParentClass() != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass's onCreate has inflated its views by now.
        ActionBar actionBar = getSupportActionBar();
        // The title colour is resolved against the action bar's themed context, which may carry a
        // different theme overlay than the activity itself.
        if (isToolbarEnabled() && (actionBar != null)) {
            onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary),
                    ThemeUtils.resolveColorAttr(actionBar.getThemedContext(),
                            android.R.attr.textColorPrimary));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Posted, so that it runs after the subclass's onRestart.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Reloads the screen's ads; the base has none of its own. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int strRes) {
        setTitle(strRes);
    }

    /**
     * Ends the menu set-up of a subclass that has inflated its own items; the base adds none.
     * addBaseItems asks for the base's own items, of which there are none here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        // Only the Home (Up arrow) item is handled here, and only when a parent class resolves;
        // every other item goes to the framework.
        if ((item.getItemId() == android.R.id.home) && (parent != null)) {
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP reuses the parent if it is already in the back stack and drops the screens
            // above it. With finish() this screen goes too, so Up does not pile a new copy of the
            // parent onto the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** The first parent screen that is not this one, or null when Up is not offered. */
    private Class<?> getParentClass() {
        // isParentReachable lets a subclass turn Up off whatever its names array holds.
        if (!isParentReachable())
            return null;

        for (String name : getParentClassNamesArray()) {
            // The screen's own class is skipped, so a screen listed among its own parents never
            // navigates to itself.
            if (name.equals(getClass().getName()))
                continue;

            try {
                // Array order sets the priority. For example, if the first name fails to load and
                // the second loads, the second is returned.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not a screen of this app; try the next one.
            }
        }

        // Also reached when every name was this class or failed to load. The action bar then gets
        // no Up arrow and Home is passed to the framework.
        return null;
    }
}
