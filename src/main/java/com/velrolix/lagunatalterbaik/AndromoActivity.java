package com.velrolix.lagunatalterbaik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * The app's base page: the page's layout, with its toolbar as the action bar, and up navigation to
 * the parent page where there is one.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells which of the app's themes is the one that it ships. */
    public static class ThemeHelper {
        public boolean isThemeActive(Context context, String name) {
            return name.equals(context.getString(R.string.app_theme_name));
        }
    }

    private Toolbar toolbar;

    /** The page's class names; the first is its parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Sets the page's layout. */
    protected abstract void setContentView();

    /** The toolbar's colours for the page's controls, or -1 for none. */
    protected abstract void onToolbarSwatchReady(int buttonSwatchRed, int buttonSwatchGreen);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                if (isParentReachable() && getParentActivityIntent() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }
                onToolbarSwatchReady(-1, -1);
            }
        }
    }

    /** The parent page, when it is another page than this one. */
    @Override
    public Intent getParentActivityIntent() {
        String[] classNames = getParentClassNamesArray();
        if (classNames == null || classNames.length == 0) {
            return null;
        }
        String parent = getPackageName() + "." + classNames[0];
        return parent.equals(getClass().getName()) ? null : new Intent().setClassName(this, parent);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Ends the page's menu; this app adds no items of its own for the flag. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
