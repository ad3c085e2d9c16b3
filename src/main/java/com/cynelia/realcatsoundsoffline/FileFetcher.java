/*
 * Downloads a URL with HttpURLConnection, following redirects with 15-second connect and read
 * timeouts. Status 400 and above, or a listed MIME type, throws before any body is read. Progress
 * reaches the callback, which can stop the download. Any exception deletes the part file and is
 * rethrown, and the connection is always disconnected.
 */
package com.cynelia.realcatsoundsoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The body is written to dest + ".part" and renamed to dest
 * once complete, so dest never holds a partial download.
 */
public final class FileFetcher
{
    public interface DownloadCallback
    {
        int getBufferSize();

        /** Returns true when the download should stop. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher()
    {
    }

    public static void fetch(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException
    {
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing header becomes "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            long downloaded = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // Reports once at least getBufferSize bytes arrived since the last report;
                    // example: a 65536-byte size with full 8192-byte reads reports every eighth
                    // read.
                    if (downloaded - reported >= callback.getBufferSize())
                    {
                        reported = downloaded;
                        if (stopped = callback.onProgress(downloaded))
                            break;
                    }
                }
            }
            // A final report with the total is always made unless the callback already stopped the
            // download; returning true there also discards the file.
            if (stopped || callback.onProgress(downloaded))
            {
                part.delete();
                return;
            }
            // An existing dest is deleted before the rename; failure of either step throws, and
            // the catch removes the part file.
            if (dest.exists() && !dest.delete() || !part.renameTo(dest))
                throw new IOException("Unable to write " + dest);
        }
        catch (IOException | RuntimeException error)
        {
            // Unchecked exceptions are caught too, so no exception path leaves a part file behind.
            part.delete();
            throw error;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
