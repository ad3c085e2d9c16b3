/*
 * Supplies the app name from resources; getIndex always returns 0, and getAppName ignores its
 * index.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.Context;

public final class Branding
{
    private Branding()
    {
    }

    public static int getIndex(Context context)
    {
        return 0;
    }

    public static String getAppName(Context context, int index)
    {
        return context.getString(R.string.app_name);
    }
}
