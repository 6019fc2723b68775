package com.obvalin.metering.utils;

import android.content.Context;

import java.io.File;

/**
 * Helpers of the meter.
 */
public class Utils {

    /**
     * -1, 0 or 1 as a is less than, equal to or greater than b.
     */
    public static int compareDouble(double a, double b) {
        return Double.compare(a, b);
    }

    /**
     * Deletes everything in the app's cache folder.
     */
    public static void deleteCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }
}
