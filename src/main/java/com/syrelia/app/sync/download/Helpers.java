/*
 * Checks with a string prefix test that a path lies under the download directory; "//sdcard/dl/a"
 * becomes "/sdcard/dl/a" and matches "/sdcard/dl".
 */
package com.syrelia.app.sync.download;

import com.syrelia.app.utils.LogUtils;

import java.io.File;

public class Helpers {
    static boolean isFilenameValid(String filename, File downloadDir) {
        filename = filename.replaceFirst("/+", "/"); // collapse the first run of repeated slashes
        LogUtils.LOGW("Helpers", "Filename : " + filename + " download dir: " + downloadDir.toString());
        return filename.startsWith(downloadDir.toString());
    }
}
