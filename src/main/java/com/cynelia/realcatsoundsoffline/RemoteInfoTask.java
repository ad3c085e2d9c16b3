/*
 * Reads the artist, album and year tags of the audio at the first URL in a background call, then
 * passes the result, or null when reading fails, to the MetadataCallback.
 */
package com.cynelia.realcatsoundsoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class RemoteInfoTask extends BackgroundTask<String, Void, TrackMetadata>
{
    private final MetadataCallback callback;

    public RemoteInfoTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Release sits in its own try, so a failing release cannot replace the result or the
            // null already chosen.
            try
            {
                retriever.release();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        callback.onMetadata(metadata);
    }
}
