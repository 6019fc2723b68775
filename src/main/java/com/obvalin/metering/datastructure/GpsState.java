package com.obvalin.metering.datastructure;

/**
 * How long the meter has gone without a good fix, kept as its ordinal in the "gps_state" pref.
 */
public enum GpsState {
    ZERO_TWO,
    TWO_LESS_FOUR,
    GREATER_FOUR,
    GREATER_SIX;

    public int getOrdinal() {
        return ordinal();
    }
}
