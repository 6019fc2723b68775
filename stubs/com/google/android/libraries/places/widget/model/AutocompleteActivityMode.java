// Stand-in for Google Places' AutocompleteActivityMode (the Places widget can't be had here).
package com.google.android.libraries.places.widget.model;

/**
 * How the search screen is shown.
 */
public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
