/*
 * A checked exception that carries the underlying failure as its cause.
 */
package com.callarex.ad.download;

public class DownloadException extends Exception {
    public DownloadException(Throwable cause) {
        super(cause);
    }
}
