/*
 * An abstract base whose download method fetches a url over HTTP into a given file. Only after a
 * complete 2xx download does it record the url and the file's absolute path in DownloadCacheDb and
 * flush that record to disk.
 */
package com.callarex.ad.download;

import com.callarex.ad.db.DownloadCacheDb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseDownloadTask {

    protected void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status outside 200–299, such as 404, throws before the output file is opened, so
            // no file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A failed read or write deletes the partial file before rethrowing, so no
                // truncated file stays behind.
                file.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
        //入库
        DownloadCacheDb.getInstance().save(url, file.getAbsolutePath());
        // Flushing writes the new record at once; if it throws, the caller gets the IOException
        // even though the file is complete.
        DownloadCacheDb.getInstance().flush();
    }
}
