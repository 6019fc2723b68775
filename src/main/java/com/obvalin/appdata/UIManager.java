package com.obvalin.appdata;

import android.os.Build;

/**
 * Facts about the device that screens adapt to.
 */
public class UIManager {

    public static int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
}
