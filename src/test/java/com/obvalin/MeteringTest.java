package com.obvalin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.obvalin.appdata.AppManager;
import com.obvalin.metering.GpsDistanceCalculator;
import com.obvalin.metering.MeteringService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location metering: fixes from the platform's LocationManager, the path upload and the watchdog.
 * The meter's own clock follows Robolectric's, so the tests move time on.
 */
@Config(instrumentedPackages = "com.obvalin.metering")
public class MeteringTest extends AppTestCase {

    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";

    /**
     * Each test is a fresh process for the meter's singleton; the agent is signed in and lets the
     * app use the location.
     */
    @Before
    public void freshMeter() throws Exception {
        Field instance = GpsDistanceCalculator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GpsDistanceCalculator.gpsLocationUpdate = null;
        storeSession();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void fixesThatPassTheFiltersAddUpAndTheUploadAlarmSendsThePath() {
        start(HomeActivity.class);
        ServiceController<MeteringService> service = startMeter();
        setOnline(false);
        fix(40.7000, 5, 0);
        fix(40.7009, 5, 20);  // 100 m: counted
        // A restarted meter goes on from the counted fix.
        assertEquals(40.7009, GpsDistanceCalculator.getSavedLatLngFromSP(context).latitude, 1e-9);
        fix(40.7012, 5, 20);  // 33 m from the last counted fix: too short
        fix(40.7018, 50, 20); // inaccurate
        fix(40.7200, 5, 20);  // 2 km in 60 s: too fast
        fix(40.7036, 5, 20);  // 300 m in 80 s: counted along the route the server gives
        waitFor(() -> GpsDistanceCalculator.getTotalDistanceFromSP(context) > 390);
        assertEquals(400, GpsDistanceCalculator.getTotalDistanceFromSP(context), 3);

        // Kept while offline, the path goes up on the next alarm: the 100 m segment and the
        // route's 4 steps.
        assertFalse(server.agent(EMAIL).has("path"));
        setOnline(true);
        shadowOf(alarms()).fireAlarm(alarm(MeteringService.UPLOAD_PATH));
        waitFor(() -> server.agent(EMAIL).has("path") && server.agent(EMAIL).getAsJsonArray("path").size() == 5);

        // Started over (as a location mode push does), then stopped: no wake lock stays held.
        PowerManager.WakeLock firstWakeLock = ShadowPowerManager.getLatestWakeLock();
        AppManager.getInstance().restartLocationUpdateService(context);
        service.startCommand(0, 2);
        AppManager.getInstance().setFleetStatus(context, false);
        Intent stopped = shadowOf((Application) context).getNextStoppedService();
        assertEquals(MeteringService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(firstWakeLock.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(alarm(CHECK_LOCATION));
        assertNull(alarm(MeteringService.UPLOAD_PATH));
    }

    @Test
    public void withoutFixesForFiveMinutesTheWatchdogWarns() {
        startMeter();
        fix(40.7000, 5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shadowOf(alarms()).fireAlarm(alarm(CHECK_LOCATION));
        shadowOf(Looper.getMainLooper()).idle();
        Notification warning = shadowOf(notifications()).getNotification(2);
        assertEquals(context.getString(R.string.error_in_fetching_locations_message),
                shadowOf(warning).getContentText().toString());

        fix(40.7009, 5, 10);
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    /**
     * Makes the agent available, which starts the meter, and runs the service it asks for.
     */
    private ServiceController<MeteringService> startMeter() {
        AppManager.getInstance().setFleetStatus(context, true);
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(MeteringService.class.getName(), started.getComponent().getClassName());
        ServiceController<MeteringService> service = Robolectric.buildService(MeteringService.class, started).create().startCommand(0, 1);
        assertNotNull(alarm(CHECK_LOCATION));
        return service;
    }

    /**
     * After the given seconds, the GPS reports a fix at that latitude (longitude -74).
     */
    private void fix(double latitude, float accuracy, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-74);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
