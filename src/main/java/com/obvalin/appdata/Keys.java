package com.obvalin.appdata;

/**
 * Keys of the agent's on/off settings, kept in Prefs.
 */
public class Keys {

    public enum Setting {
        NOTIFICATIONS(true),
        REPEAT_NOTIFICATIONS(false),
        TRAFFIC_ON_MAP(false);

        public final boolean defaultValue;

        Setting(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
