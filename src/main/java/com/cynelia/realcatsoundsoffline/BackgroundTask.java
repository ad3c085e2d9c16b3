package com.cynelia.realcatsoundsoffline;

import android.os.AsyncTask;

/** The common type of the screens' track-info lookups. */
public abstract class BackgroundTask<P, Q, R> extends AsyncTask<P, Q, R>
{
}
