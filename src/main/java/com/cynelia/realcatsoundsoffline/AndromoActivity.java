package com.cynelia.realcatsoundsoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: sets the content through the setContentView() hook and owns the action
 * bar, which shows the screen's title and an Up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether a screen's parent screens can be reached. */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /** True when one of the activity's parent class names can be loaded; the theme name is not used. */
        public boolean isReachable(AndromoActivity activity, String themeName)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    Class.forName(name);
                    return true;
                }
                catch (ClassNotFoundException ignored)
                {
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled())
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return true;
    }

    public void onDelayedAdLoad()
    {
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Activity";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
