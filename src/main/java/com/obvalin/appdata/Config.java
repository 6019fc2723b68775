/*
 * Decides which backend the app talks to by choosing an AppMode, storing its name in preferences
 * under obvalin_app_mode and reading URLs from it. In a release mode the built-in default wins and
 * overwrites the stored value on each getCurrentAppMode call; otherwise the stored name is parsed
 * back into an enum constant.
 */
package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.utility.Prefs;

public class Config {


    public static boolean isWhiteLabel = true;

    public static boolean isSignUpAvailable = true;

    private static AppMode getDefaultAppMode() {
        return AppMode.LIVE;
    }

    public static boolean isRelease() {
        return getDefaultAppMode() == AppMode.STAGING
                || getDefaultAppMode() == AppMode.LIVE;
    }

    public static AppMode getCurrentAppMode(Context context) {
        // With the default LIVE, isRelease is true, so this returns LIVE and writes "LIVE" back to
        // preferences.
        AppMode appMode = isRelease() ? getDefaultAppMode() : getAppMode(context);
        setAppMode(context, appMode.name());
        return appMode;
    }

    public static String getServerUrl(Context context) {
        // MANUAL is matched by stored name first because its enum serverUrl is empty; the URL then
        // comes from obvalin_app_manual_mode, falling back to the LIVE URL.
        if (getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name())) {
            return Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().serverUrl);
        } else {
            return getCurrentAppMode(context).serverUrl;
        }
    }

    public static String getDashboardServer(Context context) {
        return getCurrentAppMode(context).dashboardServer;
    }

    public static void setAppMode(Context context, String mode) {
        Prefs.with(context).save("obvalin_app_mode", mode);
    }

    public static AppMode getAppMode(Context context) {
        String mode = getCurrentAppModeName(context);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return AppMode.valueOf(mode);
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }

    public enum AppMode {

        LIVE("https://api.service.example/", "app"),
        DEV("http://dev-api.service.example/", "dev"),
        TEST("http://test-api.service.example/", "test"),
        STAGING("http://staging-api.service.example/", "staging"),
        MANUAL("", "manual");

        private final String serverUrl;
        private final String dashboardServer;

        AppMode(String serverUrl, String dashboardServer) {
            this.serverUrl = serverUrl;
            this.dashboardServer = dashboardServer;
        }
    }
}
