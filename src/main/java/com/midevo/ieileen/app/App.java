package com.midevo.ieileen.app;

import android.os.Environment;

import java.io.File;

/**
 * App-wide paths. SDCARD_PATH is the app's folder on external storage and ends with a separator,
 * so callers append file names ("cache", "download", "manuscript/") directly.
 */
public class App {

    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "ieileen" + File.separator;
}
