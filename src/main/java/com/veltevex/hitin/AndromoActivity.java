package com.veltevex.hitin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the subclass's layout, makes the layout's Toolbar the action
 * bar and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The subclass has inflated its menu; this ends the creation the platform asked for.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchValue, int buttonColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public static class ParentHelper {
        /**
         * A parent is reachable when the activity names a parent class other than its own.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                String prefix = activity.getPackageName() + ".";
                for (int i = 0; parents != null && i < parents.length; i++) {
                    if (!activity.getClass().getName().equals(prefix + parents[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
