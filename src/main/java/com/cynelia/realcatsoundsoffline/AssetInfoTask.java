/*
 * Runs MediaMetadataRetriever over the first asset descriptor given to the task, builds a
 * TrackMetadata through TrackMetadata.read, and turns any RuntimeException into a null result;
 * onPostExecute hands that result, null included, to the callback.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file; the descriptor is closed afterwards. */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, Void, TrackMetadata>
{
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only files[0] is read, and its start offset and length limit the read to the asset's
            // own bytes.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackMetadata.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Release and close share one try, so if release throws, the descriptor is not closed.
            try
            {
                retriever.release();
                files[0].close();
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
