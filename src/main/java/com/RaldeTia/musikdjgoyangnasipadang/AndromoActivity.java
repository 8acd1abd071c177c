/*
 * Shared activity base for the playlist screens. After the content is set, onCreate checks two
 * things: the subclass enables the toolbar and the theme supplies a support action bar. Only then
 * does it show the Up arrow according to isParentReachable and post the primary-colour swatch to
 * onToolbarSwatchReady. A Home press starts the first parent class with CLEAR_TOP and finishes
 * this screen. The menu helper and all other items go to AppCompatActivity.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. The theme's action bar is their toolbar, with Up to the parent
 * named by getParentClassNamesArray(). onCreate calls the setContentView() hook, so a subclass
 * finds its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent for Up to return to. */
    public static class ParentReachability {

        /** The app has one theme, so the theme name does not change the answer. */
        public boolean isReachable(AndromoActivity activity, String theme) {
            // An empty array gives false; any listed parent gives true.
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so the window decor that holds the action bar is built
        // by the time it is asked for.
        setContentView();

        final ActionBar actionBar = getSupportActionBar();

        // A theme without an action bar makes getSupportActionBar return null, and then the Up
        // arrow and the swatch callback are both skipped.
        if (actionBar != null && isToolbarEnabled()) {
            // The arrow follows the subclass's isParentReachable, which onOptionsItemSelected also
            // checks, so a hidden arrow also means Home is passed to the superclass.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // Posted so that it runs once the window is attached, after the subclass's onCreate
            // has inflated the views it colours. The swatch is the toolbar's own colour; -1
            // leaves the second colour to the subclass's toolbar theme.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    final TypedValue toolbarColor = new TypedValue();
                    // With resolveRefs true a reference is followed to its final value, so data
                    // holds the colour itself for a plain colour attribute.
                    getTheme().resolveAttribute(R.attr.colorPrimary, toolbarColor, true);
                    onToolbarSwatchReady(toolbarColor.data, -1);
                }
            });
        }
    }

    /** Sets the content view; called by onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called after onCreate with the toolbar's colour and a second colour, -1 for none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int secondColor);

    /** True lets onCreate set up the toolbar: the Up arrow and the swatch callback. */
    protected abstract boolean isToolbarEnabled();

    /** Declared for the screens' overrides; nothing here asks, and the theme colours the window. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * When this returns true, getParentClassNamesArray must hold at least one name, because Home
     * reads element 0.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens, the first being Up's target. */
    public abstract String[] getParentClassNamesArray();

    /** Labels for analytics events; this build logs none. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /**
     * Ends a subclass's onCreateOptionsMenu after it has inflated its own items. The flag asks for
     * the base's common items, of which this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The flag is never read; the result is whatever AppCompatActivity returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent name is read only when this check passes, so a screen without parents never
        // touches the array here.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP returns to the parent when it is below in the task, as Up does.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing takes this screen off the back stack, so Back from the parent does not
            // return to it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
