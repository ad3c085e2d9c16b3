package com.cynelia.realcatsoundsoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad, and the screens' ad
 * container stays empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
