/*
 * Measures a metered trip's distance from a stream of location fixes and keeps it across process
 * restarts. Fixes arrive through the static GPSLocationUpdate callback, which filters them by mock
 * status, accuracy, a 50 m minimum move and a speed cap before drawLocationChanged turns each
 * accepted fix into a segment from the previous point. Segments under 200 m are added to
 * totalDistance straight away; longer ones are first stored, then checked against a directions
 * route fetched by DirectionsAsyncTask, and whichever distance is accepted is added. The total,
 * last position, last fix time and tracking flag are written to preferences (the total also to
 * DatabaseMM), and -1 in the total marks a session that has not yet counted any fix. start
 * connects the fetcher and arms a repeating check alarm, and stop undoes both and resets the
 * stored state.
 */
package com.obvalin.metering;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.datastructure.LatLngPair;
import com.obvalin.metering.interfaces.GPSLocationUpdate;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.metering.utils.Utils;
import com.obvalin.model.FileData;
import com.obvalin.plugin.FileWriterTask;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GpsDistanceCalculator {


    private static final String TAG = "GpsDistanceCalculator";
    /**
     * Upper bound on the value getSpeed returns (distance per second since the last counted fix);
     * a faster fix is rejected and the fetcher is restarted.
     */
    public static final double MAX_SPEED_THRESHOLD = 23;
    /**
     * Segments shorter than this are counted at once; longer ones go through the directions check
     * in updateGAPIDistance.
     */
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200d;
    /**
     * Fixes whose reported accuracy is 25 or worse are not counted and cause a reconnect.
     */
    public static final double MAX_ACCURACY = 25;
    /**
     * Period of the check alarm, 30 seconds, also used as the delay before its first firing.
     */
    private static final long ALARM_REPEAT_INTERVAL = 30000L;
    /**
     * Filled in by the constructor from the location mode, so it reads 0 until the first instance
     * is built, which is what getInstance logs on its first call.
     */
    private static long LOCATION_REFRESH_INTERVAL;
    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    /**
     * Same request code and action in setLocationCheckAlarm let cancel find the PendingIntent that
     * was set.
     */
    private static int METERING_PI_REQUEST_CODE = 112;
    private static GpsDistanceCalculator instance;
    private Context context;
    /**
     * -1 means no fix has been counted yet in this session; drawLocationChanged replaces it with 0
     * on the first accepted fix.
     */
    public double totalDistance;
    /**
     * Segments already added to the total; updateTotalDistance skips a pair found here so the same
     * segment is not counted twice.
     */
    private ArrayList<LatLngPair> deltaLatLngPairs = new ArrayList<LatLngPair>();
    public Location lastGPSLocation;
    public Location lastFusedLocation;
    public Location gsmLocation;
    /**
     * Directions requests still running; used to drop a new request that equals a pending one, and
     * emptied as each one finishes.
     */
    private ArrayList<DirectionsAsyncTask> directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
    private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;
    /**
     * Static, so it is built once and reused by every later call to initializeGpsLocationUpdate.
     */
    public static GPSLocationUpdate gpsLocationUpdate;
    /**
     * Time of the last fix that changed the total or started the path; getSpeed measures elapsed
     * time from it.
     */
    public static long lastGoodLocationTime = 0;

    /**
     * Creates the single instance on the first call, but every call then overwrites context,
     * totalDistance and lastGoodLocationTime with the arguments, so callers must pass the values
     * they want to resume from, such as those from getTotalDistanceFromSP and
     * getLastLocationTimeFromSP.
     */
    public static GpsDistanceCalculator getInstance(Context context, double lastTotalDistance, long lastTime, double lastDistance) {
        Log.e(TAG, "getInstance");
        Log.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        if (instance == null) {
            instance = new GpsDistanceCalculator(context, lastTotalDistance, lastTime, lastDistance);
        }
        instance.context = context;
        instance.totalDistance = lastTotalDistance;
        lastGoodLocationTime = lastTime;
        return instance;
    }

    private GpsDistanceCalculator(Context context, double lastTotalDistance, long lastTime, double lastDistance) {
        Log.e(TAG, "GpsDistanceCalculator constructor");
        // The mode's frequency is in seconds and is turned into milliseconds, for example 5
        // becomes 5000.
        LOCATION_REFRESH_INTERVAL = AppManager.getInstance().getLocationMode(context).getLocationRefreshFrequency() * 1000;
        Log.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        this.context = context;
        this.totalDistance = lastTotalDistance;
        lastGPSLocation = null;
        lastFusedLocation = null;
        lastGoodLocationTime = lastTime;
        deltaLatLngPairs = new ArrayList<LatLngPair>();
        directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
        disconnectGPSListener();
        gpsForegroundLocationFetcher = null;
        // Builds the fetcher with the interval just read and registers the shared callback; it is
        // not connected until start.
        initializeGPSForegroundLocationFetcher(context);
        Log.e("GpsDistanceCalculator constructor", "=totalDistance=" + lastTotalDistance);
    }

    /**
     * Coordinates are stored as strings and parsed back with Double.parseDouble.
     */
    public synchronized static void saveLatLngToSP(Context context, double lat, double lng) {
        Log.e(TAG, "saveLatLngToSP");
        Prefs.with(context).save("location_lat", "" + lat);
        Prefs.with(context).save("location_lng", "" + lng);
    }

    /**
     * Returns (0, 0) when nothing was saved or after stop; drawLocationChanged treats a zero
     * latitude or longitude as having no previous point.
     */
    public synchronized static LatLng getSavedLatLngFromSP(Context context) {
        Log.e(TAG, "getSavedLatLngFromSP");
        return new LatLng(Double.parseDouble(Prefs.with(context).getString("location_lat", "0")),
                Double.parseDouble(Prefs.with(context).getString("location_lng", "0")));
    }

    /**
     * Written to both preferences and the database so either copy can restore the total.
     */
    public synchronized static void saveTotalDistanceToSP(Context context, double totalDistance) {
        Log.e(TAG, "saveTotalDistanceToSP");
        Prefs.with(context).save("total_distance", "" + totalDistance);
        DatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
    }

    /**
     * Returns the larger of the two copies, for example 1200 in preferences and 1180 in the
     * database gives 1200; a missing preference reads as -1.
     */
    public synchronized static double getTotalDistanceFromSP(Context context) {
        Log.e(TAG, "getTotalDistanceFromSP");
        double distancePref = Double.parseDouble(Prefs.with(context).getString("total_distance", "-1"));
        double distanceDb = DatabaseMM.getInstance(context).getTotalDistance();
        return distancePref >= distanceDb ? distancePref : distanceDb;
    }

    /**
     * Gives -1 when the value was never stored.
     */
    public synchronized static double getTotalHaversineDistanceFromSP(Context context) {
        Log.e(TAG, "getTotalHaversineDistanceFromSP");
            return Double.parseDouble(Prefs.with(context).getString("total_haversine_distance", "-1"));
    }

    public synchronized static void saveLastLocationTimeToSP(Context context, long lastGoodLocationTime) {
        Log.e(TAG, "saveLastLocationTimeToSP");
        Prefs.with(context).save("location_time", "" + lastGoodLocationTime);
    }

    /**
     * Defaults to the current time, so elapsed time measured from a missing value starts near
     * zero.
     */
    public synchronized static long getLastLocationTimeFromSP(Context context) {
        Log.e(TAG, "getLastLocationTimeFromSP");
        return Long.parseLong(Prefs.with(context).getString("location_time", "" + System.currentTimeMillis()));
    }

    public synchronized static void saveTrackingToSP(Context context, int tracking) {
        Log.e(TAG, "saveTrackingToSP");
        Prefs.with(context).save("tracking", tracking);
    }

    /**
     * If reading the flag throws, the flag is rewritten as 0 and 0 is returned.
     */
    public synchronized static int getTrackingFromSP(Context context) {
        Log.e(TAG, "getTrackingFromSP");
        try {
            return Prefs.with(context).getInt("tracking", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveTrackingToSP(context, 0);
        return 0;
    }

    /**
     * Active when the tracking flag is 1. Only when the flag has never been written does it fall
     * back to the metering state strings in the database or preferences; if either is "on" in any
     * letter case, the flag is set to 1 so later calls take the first branch. A flag explicitly
     * stored as 0 always gives false.
     */
    public synchronized static boolean isMeteringStateActive(Context context) {
        Log.e(TAG, "isMeteringStateActive");
            if (1 == getTrackingFromSP(context)) {
                return true;
            } else {
                if (!Prefs.with(context).contains("tracking")) {
                    String driverMeteringStateDB = DatabaseMM.getInstance(context).getMeteringState();
                    String driverMeteringStatePref = Prefs.with(context).getString("meteringstate", "off");
                    if ("on".equalsIgnoreCase(driverMeteringStateDB) || "on".equalsIgnoreCase(driverMeteringStatePref)) {
                        saveTrackingToSP(context, 1);
                        return true;
                    }
                }
                return false;
            }
    }

    /**
     * For a fresh session the total is reset to the -1 marker, the fix time to now and the
     * GpsGsmDistanceCount to 0; if tracking is already active, as after a restart, the stored
     * values are kept so the distance carries on. The listener and alarm are set up on every call.
     */
    public void start() {
        Log.e(TAG, "start");
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1);
            saveTotalDistanceToSP(context, -1d);
            saveLastLocationTimeToSP(context, System.currentTimeMillis());
            Prefs.with(context).save("GpsGsmDistanceCount", 0);
        }
        connectGPSListener(context);
        setLocationCheckAlarm(true);
        Log.e("GpsDistanceCalculator start", "=totalDistance=" + totalDistance);
    }

    /**
     * While metering runs, MeteringAlarmReceiver checks every ALARM_REPEAT_INTERVAL that fixes come.
     */
    private void setLocationCheckAlarm(boolean on) {
        // FLAG_UPDATE_CURRENT with a fixed request code and action means a second call reuses the
        // same PendingIntent instead of adding another alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE,
                new Intent(context, MeteringAlarmReceiver.class).setAction(CHECK_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (on) {
            // Elapsed-realtime wakeup keeps the check running while the device sleeps and is not
            // affected by wall-clock changes.
            manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_REPEAT_INTERVAL,
                    ALARM_REPEAT_INTERVAL, pendingIntent);
        } else {
            manager.cancel(pendingIntent);
        }
    }


    /**
     * Persists the last counted fix; saveData writes nothing when lastGPSLocation is null.
     */
    public void saveState() {
        Log.e(TAG, "saveState");
        saveData(context, lastGPSLocation, lastGoodLocationTime);
    }

    /**
     * Disconnects and cancels the alarm first, then resets the stored position to (0, 0) and the
     * total to -1 so the next session starts from zero with no previous point. It writes through
     * the static instance, which is this object since only one is ever created.
     */
    public void stop() {
        Log.e(TAG, "stop");
        disconnectGPSListener();
        setLocationCheckAlarm(false);
        saveLatLngToSP(context, 0, 0);
        saveTotalDistanceToSP(context, -1d);
        saveLastLocationTimeToSP(context, System.currentTimeMillis());
        saveTrackingToSP(context, 0);
        instance.totalDistance = -1d;
        lastGoodLocationTime = System.currentTimeMillis();
        instance.lastGPSLocation = null;
        instance.lastFusedLocation = null;
        Log.e("stop instance=", "=" + instance);
    }


    /**
     * Keeps an existing fetcher, so its refresh interval is fixed at creation.
     */
    private void initializeGPSForegroundLocationFetcher(Context context) {
        Log.e(TAG, "initializeGPSForegroundLocationFetcher");
        if (null == gpsForegroundLocationFetcher) {
            gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context, LOCATION_REFRESH_INTERVAL);
        }
        initializeGpsLocationUpdate();
    }

    /**
     * Builds the callback only once; it captures this instance, so all fixes are handled here.
     */
    private void initializeGpsLocationUpdate() {
        Log.e(TAG, "initializeFusedLocationUpdate");
        if (null == gpsLocationUpdate) {
            gpsLocationUpdate = new GPSLocationUpdate() {
                @Override
                public void onGPSLocationChanged(Location location) {
                    // Every fix is saved before any filtering, including mock and inaccurate ones.
                    LocationUtils.saveLocation(context,location);
                    try {
                        // The mock-location dialog is shown or dismissed on every fix, so it
                        // follows the latest fix.
                        boolean isMockLocation = LocationUtils.isMockLocation(context,location);
                        if(isMockLocation){
                            AppManager.getInstance().showMockLocationDialog();
                        } else{
                            AppManager.getInstance().dismissMockLocationDialog();
                        }
                        // Fixes are processed only when device time is automatic and the mode is
                        // not foreground; otherwise the method returns before the receive log at
                        // the end.
                        if (AppManager.getInstance().isTimeAutomatic(context) && AppManager.getInstance().getLocationMode(context) != Constants.LocationMode.FOREGROUND_MODE) {
                            // Sent before the mock and accuracy filter, so every fix reaching this
                            // point is reported.
                            sendLocationViaUDP(location);
                            // Only non-mock fixes with accuracy below 25 are counted; any other
                            // fix restarts the fetcher.
                            if (!isMockLocation && location.getAccuracy() < MAX_ACCURACY) {
                                // Clear any metering alert that is currently shown
                                MeteringAlarmReceiver.cancelNotification(context);
                                if (lastGPSLocation != null) {
                                    // The fix must be more than 50 from the last counted fix and
                                    // have non-zero coordinates. A smaller move is ignored without
                                    // a reconnect and the last fix stays, so a fix 30 away is
                                    // skipped but a later one 60 away from the same point is
                                    // taken.
                                    if ((MapUtils.distance(lastGPSLocation, location) > 50)
                                            && (Utils.compareDouble(location.getLatitude(), 0d) != 0 && Utils.compareDouble(location.getLongitude(), 0d) != 0)) {
                                        drawLocationChanged(location);
                                    }
                                } else if (Utils.compareDouble(location.getLatitude(), 0d) != 0 && Utils.compareDouble(location.getLongitude(), 0d) != 0) {
                                    drawLocationChanged(location);
                                }
                            } else {
                                reconnectGPSHandler();
                            }

                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after processing even when an exception was caught inside.
                    logLocationReceive(context, location);
                }

                @Override
                public void refreshLocationFetchers(Context context) {
                    reconnectGPSHandler();
                }
            };
        }
    }

    /**
     * Returns at once when UDP reporting is disabled; otherwise sends from a new thread because
     * Android forbids network calls on the main thread. Each send is fire-and-forget: failures are
     * only printed.
     */
    private void sendLocationViaUDP(final Location location) {
        if (!AppManager.getInstance().isUdpEnable(context))
            return;
        new Thread() {
            @Override
            public void run() {
                DatagramSocket ds = null;
                int PORT = 8015;
                String msg = "";
                try {
                    // Per-fix payload: position, send time, accuracy, altitude, speed, mock flag,
                    // provider states and battery level.
                    JSONObject locationDataObject = new JSONObject();
                    locationDataObject.put("lat", location.getLatitude());
                    locationDataObject.put("lng", location.getLongitude());
                    locationDataObject.put("tm_stmp", System.currentTimeMillis());
                    locationDataObject.put("acc", location.getAccuracy());
                    locationDataObject.put("alt", location.getAltitude());
                    locationDataObject.put("spd", location.getSpeed());
                    locationDataObject.put("mock", LocationUtils.isMockLocation(context,location));
                    locationDataObject.put("gps", LocationUtils.isGPSEnabled(context));
                    locationDataObject.put("net", LocationUtils.isNetworkEnabled(context));
                    locationDataObject.put("bat_lvl", com.obvalin.utility.Utils.getBatteryLevel(context));
                    locationDataObject.put("d_acc", 1);

                    // Envelope naming the device type and fleet, with the fix data nested under
                    // data.
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("device_type", Dependencies.ANDROID);
                    dataObject.put("fleet_id", Dependencies.getFleetId(context));
                    dataObject.put("flag", 0);
                    dataObject.put("data", locationDataObject);

                    msg = dataObject.toString();
                    // A new socket per fix, closed in the finally block whether or not the send
                    // succeeded.
                    ds = new DatagramSocket();
                    InetAddress serverAddr = InetAddress.getByName("udp.metering.example");
                    DatagramPacket dp = new DatagramPacket(msg.getBytes(), msg.length(), serverAddr,
                            PORT);

                    ds.send(dp);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }.start();
    }


    /**
     * Tears the fetcher down before connecting it again; exceptions are printed and swallowed, so
     * a failed connect leaves no fixes arriving until the next reconnect.
     */
    private void connectGPSListener(Context context) {
        Log.e(TAG, "connectGPSListener");
        disconnectGPSListener();
        try {
            initializeGPSForegroundLocationFetcher(context);
            gpsForegroundLocationFetcher.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fetcher reference is kept after destroy, so the next connect reuses the same object.
     */
    private void disconnectGPSListener() {
        Log.e(TAG, "disconnectGPSListener");
        try {
            if (gpsForegroundLocationFetcher != null) {
                gpsForegroundLocationFetcher.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns one filtered fix into a segment from the previous point. Synchronized with the other
     * distance methods, which DirectionsAsyncTask calls later.
     */
    private synchronized void drawLocationChanged(Location newCurrentLocation) {
        Log.e(TAG, "drawLocationChanged");
        try {
            LatLng newLatLng = new LatLng(newCurrentLocation.getLatitude(), newCurrentLocation.getLongitude());
            // The -1 marker left by start or stop begins a new count from zero and forgets the
            // previous fix.
            if (Utils.compareDouble(totalDistance, -1d) == 0) {
                totalDistance = 0d;
                lastGPSLocation = null;
                lastGoodLocationTime = System.currentTimeMillis();
            }
            LatLng lastGpsLatLng = null;
            if (lastGPSLocation != null) {
                lastGpsLatLng = new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude());
            } else {
                // With no fix in memory, as after a restart, the last saved point is used so the
                // path continues from where it stopped.
                lastGpsLatLng = getSavedLatLngFromSP(context);
            }
            // For example 300 over 20 seconds gives 15 and is accepted; 600 over the same time
            // gives 30 and is rejected.
            double speed = getSpeed(lastGpsLatLng, newLatLng);
            if (speed <= MAX_SPEED_THRESHOLD) {

                // A zero previous coordinate means there is no starting point, so this fix only
                // starts the path and resets the timer without adding distance.
                if (Utils.compareDouble(lastGpsLatLng.latitude, 0d) != 0 && Utils.compareDouble(lastGpsLatLng.longitude, 0d) != 0) {
                    addLatLngPathToDistance(lastGpsLatLng, newLatLng, newCurrentLocation, speed);
                } else {
                    lastGoodLocationTime = System.currentTimeMillis();
                    saveData(context, newCurrentLocation, lastGoodLocationTime);
                }
                // The fix becomes the new start point even when addLatLngPathToDistance did not
                // count the segment.
                lastGPSLocation = newCurrentLocation;
                LocationUtils.saveGoodLocation(context, lastGPSLocation);
            } else {
                // A too-fast fix is treated as bad: lastGPSLocation is left unchanged and the
                // fetcher is restarted.
                reconnectGPSHandler();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects now and reconnects after 5 seconds; new Handler() binds to the calling thread's
     * Looper, so this must be called from a thread that has one.
     */
    public void reconnectGPSHandler() {
        Log.e(TAG, "reconnectGPSHandler");
        disconnectGPSListener();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGPSListener(context);
            }
        }, 5000);
    }

    /**
     * Short segments are counted and stored with both flags after the distance set to 0; long ones
     * are stored with both set to 1 and their row id is handed to the directions request, which
     * later adds the distance and clears the flags.
     */
    private synchronized void addLatLngPathToDistance(LatLng lastLatLng, LatLng newLatLng, Location currentLocation, double speed) {
        Log.e(TAG, "addLatLngPathToDistance");
        try {
            double currentDistance = MapUtils.distance(lastLatLng, newLatLng);
            int isMockLocation = LocationUtils.isMockLocation(context,currentLocation) ? 1 : 0;
            int isOnline = NetworkUtils.isDeviceOnline(context) ? 1 : 0;
            int isGpsOn = LocationUtils.isGPSEnabled(context) ? 1 : 0;
            int batteryLevel = com.obvalin.utility.Utils.getBatteryLevel(context);
            // Only a result of -1 counts as below the 200 limit, so a segment of exactly 200 takes
            // the directions path.
            if (Utils.compareDouble(currentDistance, MAX_DISPLACEMENT_THRESHOLD) == -1) {
                // A row is written only when the total actually changed; a duplicate or
                // out-of-range segment leaves no record.
                if (updateTotalDistance(lastLatLng, newLatLng, currentDistance, currentLocation)) {
                    // Store the segment in the local path table
                    DatabaseMM.getInstance(context).insertCurrentPathItem(-1, lastLatLng.latitude, lastLatLng.longitude,
                            newLatLng.latitude, newLatLng.longitude, currentDistance, 0, 0, System.currentTimeMillis(), isMockLocation, lastGPSLocation != null ? (lastGPSLocation.hasAccuracy() ? lastGPSLocation.getAccuracy() : -1) : -1, isGpsOn, speed,
                            lastGPSLocation != null ? (lastGPSLocation.hasAltitude() ? lastGPSLocation.getAltitude() : -1) : -1, isOnline, batteryLevel);
                    // Queues the stored path rows for upload.
                    PathUploadReceiver.retrievePaths(context, false, null);
                    logLocationInsert(context);
                    logFilteredLatLng(context, lastLatLng.latitude, lastLatLng.longitude);
                }
            } else {
                // Accuracy and altitude come from lastGPSLocation, which drawLocationChanged has
                // not yet replaced, so they describe the previous fix, or -1 when missing.
                long rowId = DatabaseMM.getInstance(context).insertCurrentPathItem(-1, lastLatLng.latitude, lastLatLng.longitude,
                        newLatLng.latitude, newLatLng.longitude, currentDistance, 1, 1, System.currentTimeMillis(), isMockLocation, lastGPSLocation != null ? (lastGPSLocation.hasAccuracy() ? lastGPSLocation.getAccuracy() : -1) : -1, isGpsOn, speed,
                        lastGPSLocation != null ? (lastGPSLocation.hasAltitude() ? lastGPSLocation.getAltitude() : -1) : -1, isOnline, batteryLevel);
                callGoogleDirectionsAPI(lastLatLng, newLatLng, currentDistance, currentLocation, rowId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a segment only if it is above 0 and below 20001, was not counted before, and the total
     * is still below 200001 before adding. For example a total of 500 and a segment of 120 gives
     * 620, saved at once. Since the limit is checked before adding, a total of 199990 plus 150
     * becomes 200140. Returns false and leaves the total unchanged otherwise.
     */
    private synchronized boolean updateTotalDistance(LatLng lastLatLng, LatLng newLatLng, double currentDistance, Location currentLocation) {
        Log.e(TAG, "updateTotalDistance");
        boolean totalDistanceUpdated = false;
        if (currentDistance > 0d && currentDistance < 20001) {
            LatLngPair pair = new LatLngPair(lastLatLng, newLatLng, currentDistance);
            if (deltaLatLngPairs == null) {
                deltaLatLngPairs = new ArrayList<LatLngPair>();
            }
            if (!deltaLatLngPairs.contains(pair) && totalDistance < 200001) {
                totalDistance += currentDistance;
                deltaLatLngPairs.add(pair);
                totalDistanceUpdated = true;
                lastGoodLocationTime = System.currentTimeMillis();
                saveData(context, currentLocation, lastGoodLocationTime);
            }

        }
        return totalDistanceUpdated;
    }

    /**
     * DirectionsAsyncTask.equals matches when either endpoint coincides, so a segment sharing its
     * start or end with a pending request is not requested.
     */
    private synchronized void callGoogleDirectionsAPI(LatLng lastLatLng, LatLng newLatLng, double currentDistance, Location currentLocation, long rowId) {
        Log.e(TAG, "callGoogleDirectionsAPI");
        if (directionsAsyncTasks == null) {
            directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
        }
        DirectionsAsyncTask directionsAsyncTask = new DirectionsAsyncTask(lastLatLng, newLatLng, currentDistance, currentLocation, rowId);
        if (!directionsAsyncTasks.contains(directionsAsyncTask)) {
            directionsAsyncTasks.add(directionsAsyncTask);
            directionsAsyncTask.execute();
        }
    }

    /**
     * A route is accepted only if its distance is at most 1.5 times the straight-line distance.
     * For example with 300 straight, a 420 route is counted and its polyline stored; a 500 route
     * falls back to 300. A status other than OK leaves the distance at Double.MAX_VALUE, which
     * always takes the fallback.
     */
    private synchronized void updateGAPIDistance(String jsonResult, double currentDistance, LatLng lastLatLng, LatLng newLatLng, Location currentLocation, long rowId) {
        Log.e(TAG, "updateGAPIDistance");
        double distance = Double.MAX_VALUE;
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                distance = jsonObject.getJSONArray("routes").getJSONObject(0)
                        .getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getDouble("value");
            }
            Log.e(TAG, "distanceOfPath:" + distance);
            Log.e(TAG, "displacementToCompare:" + currentDistance);
            Log.e(TAG, "comaprisoin:" + Utils.compareDouble(distance, currentDistance * 1.5));
            // Throwing sends control to the catch block, which counts the straight-line distance
            // instead.
            if (Utils.compareDouble(distance, currentDistance * 1.5) > 0) {
                throw new Exception();
            } else if (updateTotalDistance(lastLatLng, newLatLng, distance, currentLocation)) {
                List<LatLng> directionPoints = MapUtils.decodeDirectionsPolyline(jsonObject.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points"));
                // n decoded points give n-1 child rows under rowId; the mock, accuracy, speed and
                // altitude columns get constants, not fix data.
                for (int max = directionPoints.size(), i = 0; i < max - 1; i++) {

                    LatLng src = directionPoints.get(i);
                    LatLng dest = directionPoints.get(i + 1);

                    int isOnline = NetworkUtils.isDeviceOnline(context) ? 1 : 0;
                    int isGpsOn = LocationUtils.isGPSEnabled(context) ? 1 : 0;
                    int batteryLevel = com.obvalin.utility.Utils.getBatteryLevel(context);
                    // Store each route step in the local path table under the original row
                    DatabaseMM.getInstance(context).insertCurrentPathItem(rowId, src.latitude, src.longitude,
                            dest.latitude, dest.longitude, MapUtils.distance(src, dest), 0, 0, System.currentTimeMillis(), 0, 10, isGpsOn, 14, 10, isOnline, batteryLevel);
                    logFilteredLatLng(context, src.latitude, src.longitude);
                }
                // Clears the incomplete mark on the parent row after its route rows are written,
                // then queues the upload.
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(rowId, 0);
                PathUploadReceiver.retrievePaths(context, false, null);
                logLocationInsert(context);
            }
        } catch (Exception e) {
            // Directions result unusable: fall back to the straight-line distance
            e.printStackTrace();
            // Adds the straight-line distance only if this pair is not already counted, then
            // clears both flags on the parent row.
            if (updateTotalDistance(lastLatLng, newLatLng, currentDistance, currentLocation)) {
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(rowId, 0, 0);
                PathUploadReceiver.retrievePaths(context, false, null);
            }
        }
    }


    /**
     * Keeps the in-memory total from falling below the stored one: if the stored total is larger
     * it is adopted without a write, otherwise the in-memory total is written. For example stored
     * 1500 and in memory 1200 leaves both at 1500. A null location saves nothing, not even the
     * time.
     */
    public void saveData(Context context, Location locationDetailObj, long lastTime) {
        Log.e(TAG, "saveData");
        if (locationDetailObj != null) {
            saveLatLngToSP(context, locationDetailObj.getLatitude(), locationDetailObj.getLongitude());
            double currentTotalDistance = getTotalDistanceFromSP(context);
            if (totalDistance < currentTotalDistance) {
                totalDistance = currentTotalDistance;
            } else {
                saveTotalDistanceToSP(context, totalDistance);
            }
            saveLastLocationTimeToSP(context, lastTime);
        }
    }

    /**
     * One request per long segment: the URL is built from the two endpoints, fetched off the main
     * thread, and the result is handled on the main thread in onPostExecute.
     */
    private class DirectionsAsyncTask extends AsyncTask<Void, Void, String> {
        public DirectionsAsyncTask(LatLng src, LatLng dest, double currentDistance, Location currentLocation, long rowId) {
            Log.e(TAG, "DirectionsAsycTask");
            source = src;
            destination = dest;
            url = MapUtils.makeDirectionsURL(source, destination);
            displacementToCompare = currentDistance;
            this.currentLocation = currentLocation;
            this.rowId = rowId;
        }

        LatLng source;
        LatLng destination;
        String url;
        double displacementToCompare;
        Location currentLocation;
        long rowId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return new HttpRequester().getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result adds no distance and only triggers an upload, so the row keeps the
            // flags it was inserted with.
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);
                updateGAPIDistance(result, displacementToCompare, source, destination, currentLocation, rowId);
            } else {
                PathUploadReceiver.retrievePaths(context, false, null);
            }
            // Removed after handling so a later segment with the same endpoints can be requested
            // again.
            directionsAsyncTasks.remove(this);
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            try {
                DirectionsAsyncTask dt = (DirectionsAsyncTask) o;

                if (Utils.compareDouble(dt.source.latitude, source.latitude) == 0 && Utils.compareDouble(dt.source.longitude, source.longitude) == 0) {
                    isEqual = true;
                } else if (Utils.compareDouble(dt.destination.latitude, destination.latitude) == 0 && Utils.compareDouble(dt.destination.longitude, destination.longitude) == 0) {
                    isEqual = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isEqual;
        }
    }

    /**
     * Writes a debug line per received fix; skipped in release builds, like the other log methods
     * here.
     */
    private void logLocationReceive(Context context, Location location) {
        if (Config.isRelease())
            return;
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date resultdate = new Date(currentTime);
        LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng lastGpsLatLng = null;
        if (lastGPSLocation != null) {
            lastGpsLatLng = new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude());
        } else {
            lastGpsLatLng = GpsDistanceCalculator.getSavedLatLngFromSP(context);
        }
        double speed = getSpeed(lastGpsLatLng, newLatLng);
        String content = "Location receive at:" + sdf.format(resultdate) + " with Accuracy:" + location.getAccuracy() + " Speed: " + speed + "mps Distance: " + MapUtils.distance(lastGPSLocation, location) + "\n";
        FileData mFileData = new FileData();
        mFileData.content=content;
        mFileData.name="log_location_recieve";
        mFileData.type= Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(mFileData);
    }

    private void logLocationInsert(Context context) {
        if (Config.isRelease())
            return;
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date resultdate = new Date(currentTime);
        String content = "Location insert at:" + sdf.format(resultdate) + "\n";
        FileData mFileData = new FileData();
        mFileData.content=content;
        mFileData.name="log_location_insert";
        mFileData.type= Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(mFileData);
    }

    /**
     * Elapsed time is truncated to whole seconds, for example 45 after 1900 ms counts as 1 second
     * and gives 45. Under one second it returns 0, which always passes the speed check.
     */
    public double getSpeed(LatLng lastGpsLatLng, LatLng newLatLng) {
        double speedInMPS = 0;
        long differenceInTime = (System.currentTimeMillis() - lastGoodLocationTime) / 1000L;
        double currentDistance = MapUtils.distance(lastGpsLatLng, newLatLng);
        if (differenceInTime > 0) {
            speedInMPS = currentDistance / differenceInTime;
        }
        return speedInMPS;
    }

    /**
     * Writes raw coordinates as one comma-separated line to the debug log.
     */
    private void logUnfilteredLatLng(Context context, Location location) {
        if (Config.isRelease())
            return;
        String content = location.getLatitude() + "," + location.getLongitude() + "\n";
        FileData mFileData = new FileData();
        mFileData.content=content;
        mFileData.name="log_unfiltered_latlng";
        mFileData.type= Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(mFileData);
    }

    /**
     * Records each counted point, including decoded route points, as one comma-separated line.
     */
    private void logFilteredLatLng(Context context, double latitude, double longitude) {
        if (Config.isRelease())
            return;
        String content = latitude + "," + longitude + "\n";
        FileData mFileData = new FileData();
        mFileData.content=content;
        mFileData.name="log_filtered_latlng";
        mFileData.type= Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(mFileData);
    }
}
