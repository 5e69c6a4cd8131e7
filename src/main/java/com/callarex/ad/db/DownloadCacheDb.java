/*
 * Keeps one url-to-path map per process, loaded once from a properties file in the temp directory.
 * save changes only memory, so flush must follow to put a record on disk. A failed load only
 * prints the stack trace, and the map starts empty.
 */
package com.callarex.ad.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The downloaded files, url to absolute path, kept in a properties file under java.io.tmpdir. */
public final class DownloadCacheDb {

    private static DownloadCacheDb instance;

    private final File file = new File(System.getProperty("java.io.tmpdir"), "download_cache.properties");
    private final Properties records = new Properties();

    private DownloadCacheDb() {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                records.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The method is synchronized so that two first callers can't each build an instance and load
     * the file twice.
     */
    public static synchronized DownloadCacheDb getInstance() {
        if (instance == null) {
            instance = new DownloadCacheDb();
        }
        return instance;
    }

    public synchronized void save(String url, String path) {
        // Saving a url a second time replaces its earlier path.
        records.setProperty(url, path);
    }

    /**
     * Replaces the whole file with the in-memory map each time it runs.
     */
    public synchronized void flush() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            records.store(out, null);
        }
    }
}
