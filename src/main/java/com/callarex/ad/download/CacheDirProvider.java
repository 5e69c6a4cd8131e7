/*
 * Supplies the directory that downloads are written under.
 */
package com.callarex.ad.download;

import java.io.File;

public interface CacheDirProvider {
    File getCacheDir();
}
