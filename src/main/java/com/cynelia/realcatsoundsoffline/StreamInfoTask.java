/*
 * Fetches a stream server's status page in a background call, turns its seven comma-separated
 * fields into a TrackInfo and hands the result to a Listener. doInBackground stores the URL and an
 * error code in fields that onPostExecute later reads. On failure the listener first gets onError
 * with that code, then onTrackInfo with the shared empty TrackInfo, so every onPostExecute call
 * ends in onTrackInfo.
 */
package com.cynelia.realcatsoundsoffline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status page, scheme://host:port/7.html, whose body holds
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,streamTitle.
 */
public class StreamInfoTask extends BackgroundTask<String, Void, TrackInfo>
{
    public interface Listener
    {
        void onTrackInfo(TrackInfo info);

        /** errorCode: -1 not a status page, -2 network error, -3 HTTP error status. */
        void onError(String url, int errorCode);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String body;
            try
            {
                // A status of 400 or more returns -3 without reading the body, and the finally
                // block still disconnects.
                if (connection.getResponseCode() >= 400)
                {
                    errorCode = -3;
                    return null;
                }
                body = Playlist.readAll(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
            // Tags are stripped first, then the text is split into at most seven parts so commas
            // stay in the title: "<body>3,1,5,100,4,128,Purr, live</body>" gives bitrate 128 and
            // title "Purr, live".
            String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        }
        catch (IOException e)
        {
            // Connection failures and timeouts are IOExceptions and map to -2.
            errorCode = -2;
        }
        catch (RuntimeException e)
        {
            // Fewer than seven fields or a field that is not a number throws a RuntimeException
            // here, which maps to -1.
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (info == null)
        {
            listener.onError(url, errorCode);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
