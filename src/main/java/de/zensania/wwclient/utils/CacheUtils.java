/*
 * Locates the images folder under the app's cache directory and empties a folder of its files.
 */
package de.zensania.wwclient.utils;

import java.io.File;

/**
 * The app's image cache folder.
 */
public class CacheUtils {

    public static File getCacheDir() {
        // Only builds the path; the folder is not created here.
        return new File(WWApp.getAppContext().getCacheDir(), "images");
    }

    /**
     * Deletes the files directly inside dir; a missing dir deletes nothing.
     */
    public static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
