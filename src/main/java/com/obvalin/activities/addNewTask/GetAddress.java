/*
 * Lets the user pick an address on a map. The camera starts at the coordinates held in
 * LocationUtils, and each time the map settles its centre is reverse-geocoded in the background
 * and shown as text. The pick button is visible only while that text is non-empty; touching the
 * map clears the text and hides the button until the next lookup finishes. Tapping the text opens
 * place autocomplete, and a chosen place moves the camera. Picking returns the centre and the
 * shown address with RESULT_OK, while backing out returns RESULT_CANCELED.
 */
package com.obvalin.activities.addNewTask;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.location.LocationUtils;
import com.obvalin.mapfiles.LocationDialogs;
import com.obvalin.mapfiles.MapStateListener;
import com.obvalin.mapfiles.OnSearchResultSelected;
import com.obvalin.mapfiles.TouchableMapFragment;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class GetAddress extends BaseActivity implements OnSearchResultSelected, View.OnClickListener, OnMapReadyCallback {
    /**
     * Static fields are shared by all instances. onCreate points this one at the most recently
     * created screen, and onDestroy clears it.
     */
    static OnSearchResultSelected onSearchResultSelected;
    /**
     * The centre that SetAddress looks up and the pick button returns; being static, it is shared
     * and overwritten by every instance.
     */
    public static LatLng currentLatLng;
    GoogleMap map;
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    TextView tvAddress;
    Button btnPickThisLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        onSearchResultSelected = this;

        btnPickThisLocation = findViewById(R.id.btnPickThisLocation);
        btnPickThisLocation.setOnClickListener(this);

        tvAddress = findViewById(R.id.tvAddress);
        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchAddressActivity();
            }
        });

        findViewById(R.id.rlBack).setOnClickListener(this);

        TextView title = findViewById(R.id.title);
        // The address_type extra picks the title: pickup, address, or the delivery title for any
        // other value. Extras and this key must be present, since a switch on a null string
        // throws.
        String addressType = getIntent().getExtras().getString("address_type");
        switch (addressType) {
            case "pickup":
                title.setText(getString(R.string.pickup_address));
                break;
            case "address":
                title.setText(getString(R.string.address));
                break;
            default:
                title.setText(getString(R.string.delivery_address));
                break;
        }

        // Seeds the centre before the map exists, so onMapReady can move the camera there.
        currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        // Checks services and location settings first, then requests the map; onMapReady arrives
        // later and asynchronously.
        checkLocationRequirements();
        initializeMap();
    }

    public void initializeMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    /**
     * This method check if user enabled the all requires service for a Location service like gps etc.
     */
    public void checkLocationRequirements() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // Shows a Play Services error when they are unavailable, otherwise a location settings
        // prompt.
        if (status != ConnectionResult.SUCCESS) {
            Log.e("Google Play Service", "=" + status);
            // Google Play Services are not available
            LocationDialogs locationDialogs = new LocationDialogs();
            locationDialogs.showGooglePlayErrorAlert(GetAddress.this);
        } else {
            //Control flow wil come here only if google play service installed on user's device.
            LocationDialogs locationDialogs = new LocationDialogs();
            locationDialogs.showLocationSettingsAlert(GetAddress.this);
        }
    }


    public void startSearchAddressActivity() {

        // The chosen place comes back through onActivityResult under
        // PLACE_AUTOCOMPLETE_REQUEST_CODE.
        Utils.searchPlace(this, PLACE_AUTOCOMPLETE_REQUEST_CODE, AutocompleteActivityMode.FULLSCREEN);
    }

    @Override
    public void moveMapWithSearchResult(final LatLng latLng) {

        // Called through OnSearchResultSelected and posted to the UI thread, where map calls must
        // run. Unlike moveMap, it also stores the new centre and starts an address lookup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (latLng != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude, latLng.longitude)));
                    // The address is looked up in the background, as for a settled map.
                    currentLatLng = latLng;
                    new SetAddress().execute();
                }
            }
        });

    }


    public void managePickLocationVisibility() {

        // The button is hidden when the text is null or equals the empty string, so nothing can be
        // picked while a lookup is pending or after a touch cleared the text.
        if (tvAddress.getText() == null || tvAddress.getText().equals("")) {
            btnPickThisLocation.setVisibility(View.GONE);
        } else {
            btnPickThisLocation.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Only animates the camera toward latLng on the UI thread; it neither changes currentLatLng
     * nor starts a lookup.
     */
    public void moveMap(final LatLng latLng, String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (latLng != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude, latLng.longitude)));
                }
            }
        });

    }


    /**
     * Asks for coarse and fine location with request code 1 and returns AppManager's answer, which
     * gates the my-location layer in onMapReady.
     */
    private boolean checkLocationPermissions() {
        String[] permissionArray = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        String rationalMessage = getString(R.string.please_grant_permission_location_text);
        int requestCode = 1;
        return AppManager.getInstance().askUserToGrantPermission(this, permissionArray, rationalMessage, requestCode);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    protected void onDestroy() {
        // The shared field lets go of this screen once it is gone.
        if (onSearchResultSelected == this)
            onSearchResultSelected = null;
        super.onDestroy();
    }

    /**
     * Returns RESULT_CANCELED with an empty extras bundle.
     */
    private void performBackAction() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        Transition.exit(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                performBackAction();
                break;
            // Returns the current centre as selected_latlng and the displayed text as
            // selected_address.
            case R.id.btnPickThisLocation:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_latlng", currentLatLng);
                bundle.putString("selected_address", tvAddress.getText().toString());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                Transition.exit(this);
                break;

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass. For a chosen place the pick button is hidden
        // until a new address is shown, then the camera moves toward the place.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                btnPickThisLocation.setVisibility(View.GONE);
                Place place = Autocomplete.getPlaceFromIntent(data);
                moveMap(place.getLatLng(), place.getAddress().toString());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * A background thread to get the address for a latlng
     */
    private class SetAddress extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("doInBackground", "doInBackground");
            return MapUtils.getGAPIAddress(currentLatLng);
        }

        @Override
        protected void onPostExecute(String result) {
            tvAddress.setText(result);
            managePickLocationVisibility();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Disables zoom and tilt gestures and zoom controls, turns on the my-location layer only
        // if permission is held, then places the camera at zoom 17 on the seeded centre and looks
        // that centre up at once.
        map = googleMap;
        TouchableMapFragment mapFrag = (TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        if (map != null) {

            map.getUiSettings().setZoomGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            if (checkLocationPermissions()) {
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17));
            // Reads back the camera target rather than keeping the seed, so the stored centre
            // matches what the map shows.
            currentLatLng = map.getCameraPosition().target;
            new SetAddress().execute();

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng arg0) {
                    Log.e("arg0", "=" + arg0);
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    // Returning true consumes marker taps, so the map's default marker handling
                    // does not run.
                    return true;
                }
            });


            // A touch clears the address and hides the pick button; when the map settles, its new
            // centre is stored and looked up again. Release and unsettle only log.
            MapStateListener mapStateListener = new MapStateListener(map, mapFrag, this) {
                @Override
                public void onMapTouched() {
                    // Map touched
                    tvAddress.setText("");
                    managePickLocationVisibility();
                }

                @Override
                public void onMapReleased() {
                    // Map released
                    Log.e("Map released", "===");
                }

                @Override
                public void onMapUnsettled() {

                    Log.e("Map unsettled", "===");
                }

                @Override
                public void onMapSettled() {
                    // Map stopped

                    currentLatLng = map.getCameraPosition().target;
                    new SetAddress().execute();

                }
            };
        }
    }

}
