/*
 * Runs one download job as a Runnable: it resolves the target file as cacheDir/fileName/fileName
 * and passes a missing file to the inherited download method, or records an existing file's path
 * in DownloadCacheDb. It then reports the outcome to the optional listener at most once.
 */
package com.callarex.ad.download;

import com.callarex.ad.db.DownloadCacheDb;

import java.io.File;

public class DownloadTask extends BaseDownloadTask implements Runnable {

    private final CacheDirProvider dirProvider;
    private final String url;
    private final String fileName;
    /**
     * May stay null, in which case outcomes are only printed on failure; it is read only at the
     * end of run.
     */
    private DownloadListener listener;

    public DownloadTask(CacheDirProvider dirProvider, String url, String fileName) {
        this.dirProvider = StringUtils.checkNotNull(dirProvider, "");
        this.url = StringUtils.checkNotNull(url, "");
        this.fileName = StringUtils.checkNotNull(fileName, "");
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        File file = getDownloadDir();
        File fileSon = new File(file, fileName + "");
        try {
            // An existing file is not fetched again; only its URL-to-path mapping is saved and
            // flushed into the cache database.
            if (!fileSon.exists()) {
                download(url, fileSon);
            }
            else {
                //入库
                DownloadCacheDb.getInstance().save(url,fileSon.getAbsolutePath());
                DownloadCacheDb.getInstance().flush();
            }
        } catch (Exception e) {
            notifyError(e);
            return;
        }
        // Reached only when neither branch threw, since the catch returns after reporting failure.
        if (listener != null) {
            listener.onSuccess(fileName);
        }
    }

    private void notifyError(Exception e) {
        e.printStackTrace();
        if (listener != null) {
            listener.onFailure(fileName, new DownloadException(e));
        }
    }

    private File getDownloadDir() {
        File file = new File(dirProvider.getCacheDir(),fileName);

        // mkdir creates only the last level and fails when parents are missing, so mkdirs follows
        // to create the whole chain.
        if (!file.exists() && !file.mkdir()) {
            file.mkdirs();
        }
        return file;
    }


}
