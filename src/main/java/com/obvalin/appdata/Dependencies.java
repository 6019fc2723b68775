/*
 * Gathers static helpers that keep session data in preferences through Prefs (access and device
 * tokens, fleet id, serialized login data and an activity flag) and read device and app facts from
 * Android APIs. Token getters fall back to an empty string while getFleetId falls back to null.
 * getFleetInfo builds on getLoginData, so login data must have been saved first or it returns
 * null. The fugu bundle is only a static field, held in memory for the life of the process and
 * never written to preferences.
 */
package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dependencies {

    private static Bundle fuguBundle;

    public static final int ANDROID = 4;

    private static final int STORE_VERSION = 401;
    private static final String STORE_VERSION_NAME = "4.0.1";

    // saving access token
    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save("obvalin_access_token", accessToken);
    }

    // saving device token
    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save("obvalin_device_token", deviceToken);
    }

    public static String getAccessToken(Context context) {
        return Prefs.with(context).getString("obvalin_access_token", "");
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("obvalin_device_token", "");
    }

    // get device name
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Concatenating with an empty string means capitaliseWords never receives null; the model
        // is appended unchanged after a single space.
        manufacturer = Utils.capitaliseWords("" + manufacturer);
        return manufacturer + " " + model;
    }

    // get device os version
    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    // fetching device id
    public static String getDeviceId(Activity activity) {
        // Returns either an identifier or one of the fixed texts "Permission not granted" or "Not
        // Found", so callers must compare against those texts to tell a failure from an id.
        String imei = "";
        if (!AppManager.getInstance().isPermissionGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            return "Permission not granted";
        }
        try {
            // Repeats the check with ActivityCompat right before the telephony calls, which need
            // READ_PHONE_STATE.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "Permission not granted";
            }
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "Not Found";
            }
            // From Android O the call is getImei, whose exceptions are swallowed into an empty
            // value; older versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    imei = telephonyManager.getImei();
                } catch (Exception ignored) {
                    imei = "";
                }
            } else {
                imei = telephonyManager.getDeviceId();
            }
            Log.e("imei", "=" + imei);
            if (imei == null || imei.isEmpty()) {
                // When no identifier came back, the ANDROID_ID value from secure settings is used
                // instead.
                imei = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, such as a SecurityException, is reported as a missing
            // permission.
            return "Permission not granted";
        }
        return imei;
    }

    // get package version code
    public static long getAppVersionCode(Context context) {
        int versionCode;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int versionCode is widened to long; if the package is not found the fixed
            // STORE_VERSION 401 is returned, matching STORE_VERSION_NAME 4.0.1.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return STORE_VERSION;
        }
        return versionCode;
    }

    // get package version name
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return STORE_VERSION_NAME;
        }
    }

    // Get display name of the current locale's country.
    public static String getCountryCode(Context context) {
        // Returns a country display name rendered in the default locale, such as "India", not an
        // ISO code.
        return context.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(
                Locale.getDefault());
    }

    // Get getTimeZone in minutes
    public static long getTimeZoneInMinutes() {
        TimeZone tz = TimeZone.getDefault(); // device time zone
        Calendar calendar = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(calendar.getTimeInMillis());
        // Dividing milliseconds by 60000 gives minutes, including daylight saving at the current
        // instant; for example UTC+5:30 gives 19,800,000 / 60000 = 330, and zones west of UTC give
        // negative values.
        return (offsetInMillis / 60000L);
    }

    // fleet login data
    public static FleetInfo getFleetInfo(Context context) {
        if (context == null) {
            return null;
        }
        if (getLoginData(context) == null) {
            return null;
        }
        // Only the first FleetInfo entry in the login data is returned.
        return getLoginData(context).getFleetInfo().get(0);
    }

    // save fleet id
    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save("fleet_id", fleetId);
    }

    // get fleet id
    public static String getFleetId(Context context) {
        return Prefs.with(context).getString("fleet_id", null);
    }

    // login data
    public static void saveLoginData(Context context, LoginData loginData) {
        Prefs.with(context).save("login_data", loginData);
    }

    // fetch and return the login data
    public static LoginData getLoginData(Context context) {
        return Prefs.with(context).getObject("login_data", LoginData.class);
    }

    public static void setFuguBundle(Bundle fuguDetailsMap) {
        fuguBundle = fuguDetailsMap;
    }

    public static Bundle getFuguBundle() {
        return fuguBundle;
    }

    public static void saveActivityStillStatus(Context context, boolean isActive) {
        Prefs.with(context).save("user_activity_status", isActive);
    }
}
