package com.obvalin.mapfiles;

import com.google.android.gms.maps.model.LatLng;

/**
 * Takes a position picked in a search, to move the map there.
 */
public interface OnSearchResultSelected {

    void moveMapWithSearchResult(LatLng latLng);
}
