/*
 * Callbacks that report a download's outcome by file name.
 */
package com.callarex.ad.download;

public interface DownloadListener {
    void onSuccess(String fileName);

    void onFailure(String fileName, DownloadException e);
}
