// Stand-in for Google Places' Autocomplete widget (the Places service can't be had here): a plain
// search screen that looks the typed text up with the platform's Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The search screen: each change of the typed text lists the addresses it matches; a tap
 * returns that place.
 */
public class Autocomplete extends Activity {

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";

    private final List<Address> addresses = new ArrayList<>();

    public static Intent newIntent(Context context, AutocompleteActivityMode mode) {
        // The mode is stored as an extra but never read, so FULLSCREEN and OVERLAY look the same
        // here, unlike the Places widget, which shows them differently.
        return new Intent(context, Autocomplete.class).putExtra("mode", mode.name());
    }

    public static Place getPlaceFromIntent(Intent data) {
        return new Place(new LatLng(data.getDoubleExtra(LATITUDE, 0), data.getDoubleExtra(LONGITUDE, 0)),
                data.getStringExtra(ADDRESS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        final ListView results = new ListView(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        results.setAdapter(adapter);
        layout.addView(query);
        layout.addView(results);
        setContentView(layout);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                addresses.clear();
                adapter.clear();
                try {
                    addresses.addAll(new Geocoder(Autocomplete.this).getFromLocationName(s.toString(), 5));
                } catch (IOException | IllegalArgumentException ignored) {
                    // Nothing is listed for text the Geocoder can't look up.
                }
                for (Address address : addresses) {
                    adapter.add(address.getAddressLine(0));
                }
            }
        });
        results.setOnItemClickListener((parent, view, position, id) -> {
            Address address = addresses.get(position);
            // Only RESULT_OK is ever set, and a back press leaves the default canceled result;
            // there is no error result like the Places widget's AutocompleteActivity.RESULT_ERROR.
            setResult(RESULT_OK, new Intent()
                    .putExtra(LATITUDE, address.getLatitude())
                    .putExtra(LONGITUDE, address.getLongitude())
                    .putExtra(ADDRESS, address.getAddressLine(0)));
            finish();
        });
    }
}
