/*
 * Robolectric tests of location tracking. LocationService is started, GPS fixes are pushed through
 * ShadowLocationManager, and the uploads are read back from Backend as request lines, one per
 * request. After that, the test checks the bridge's location getters and its distance helper. A
 * second test checks that the time-tick broadcast starts the service only when ActivityManager
 * does not list it as running. feed and feedUntil drive the fixes while advancing the main looper.
 */
package com.elvevio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.android.volley.NetworkDispatcher;
import com.elvevio.driver.delegate.BaseWebviewDelegate;
import com.elvevio.driver.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow is used to enable providers, read registered location requests and inject fixes.
     */
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /** Feeds one GPS fix a simulated second; AMap reports one about every five. */
    private void feed(double lat, double lon, int seconds) throws InterruptedException {
        // Each pass advances the main looper by one simulated second, so delayed work posted there
        // runs. The short real sleep lets background threads catch up.
        for (int i = 0; i < seconds; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(5);
            // Elapsed realtime comes from Robolectric's clock, which idleMainLooper moves forward,
            // so each fix is newer than the one before it.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.simulateLocation(fix);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(5);
        }
    }

    /** Feeds fixes at one spot until a request with the text comes; AMap's pace follows real time too. */
    private String feedUntil(Backend backend, double lat, double lon, String text) throws InterruptedException {
        // Up to 60 one-second fixes, each followed by a 100 ms wait for a matching request. That
        // is at least about 6.3 s of real time before it gives up and returns null.
        for (int i = 0; i < 60; i++) {
            feed(lat, lon, 1);
            String request = backend.next(text, 100);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void fixesArePostedForTheLoggedInDriver() throws Exception {
        Backend backend = new Backend(null, null);
        try {
            // The permission and the enabled provider are set before the service starts, since the
            // wait below looks for a GPS request.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            BaseWebviewDelegate bridge = new BaseWebviewDelegate(app);
            Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
            // Waits up to 300 × 100 ms of looper time for a GPS location request to be registered;
            // fixes fed earlier than that would reach no listener.
            for (int i = 0; i < 300 && locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }

            feed(59.91, 10.75, 30);
            // Thirty seconds of fixes with no driver cookie set must produce no driverPosition
            // request.
            assertNull(backend.next("/app/driverPosition/", 500));

            // In the expected requests, driverUuid appears as the token field and billidcookie
            // appears as waybillId.
            bridge.setCookie("driverUuid", "D1");
            bridge.setCookie("billidcookie", "W1");
            assertEquals("POST www.driver-platform.example/app/driverPosition/addDriverPosition.htm {lat=59.91, lon=10.75, token=D1}",
                    feedUntil(backend, 59.91, 10.75, "addDriverPosition"));
            // the next fix at the same spot is under 40 m from the last post: a low-speed point only
            assertEquals("POST www.driver-platform.example/app/driverPosition/addDriveLowSpeedPosition.htm {lat=59.91, lon=10.75, token=D1, waybillId=W1}",
                    feedUntil(backend, 59.91, 10.75, "addDriveLowSpeedPosition"));
            assertEquals("{lon=10.75, lat=59.91}", bridge.getLocation());
            assertEquals("{lon=10.75, lat=59.91}", bridge.getLocationIndex());
            // 0.01 degree of latitude at about 111.32 km per degree gives 1.1132, so the distance
            // comes back in kilometres with four decimals.
            assertEquals("1.1132", bridge.getCurrentDistance("59.92", "10.75"));

            // 111 m on, and past the 3.4 s between posts, the position is posted again
            Thread.sleep(3500);
            assertEquals("POST www.driver-platform.example/app/driverPosition/addDriverPosition.htm {lat=59.911, lon=10.75, token=D1}",
                    feedUntil(backend, 59.911, 10.75, "addDriverPosition"));
            // every upload went through one request queue, with its four network threads
            assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
        } finally {
            // Runs in finally so the backend is stopped even when an assertion fails.
            backend.stop();
        }
    }

    @Test
    public void timeTickStartsTheServiceOnlyWhenItIsNotRunning() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling delivers the broadcast. getNextStartedService then removes the recorded start
        // intent, so the second check sees only new starts.
        ShadowLooper.idleMainLooper();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        // With LocationService listed as running, the same tick must start nothing, so no started
        // service is left to return.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
