/*
 * Runs gimAssist under Robolectric and feeds it fixes, and the same helpers start the app for
 * GimAssistTest. launch sets up permission and GPS before it builds the activity. drive turns one
 * route point into a Location and a geocoder answer, then advances the main looper, and vibrated
 * reads the vibrator and clears it. The geocoder answer is static state shared by every Geocoder,
 * replaced on each drive.
 */
package com.obvalix.LCLTravel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The start command (see README): runs gimAssist under Robolectric as a phone would, on the trip
 * in the file that -Droute names, and prints the screen after each fix. The tests start the app
 * through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripRun.RouteGeocoder.class)
public class TripRun {

    /** Stands in for the geocoding service: every Geocoder answers with the address of the last fix. */
    @Implements(Geocoder.class)
    public static class RouteGeocoder {
        /**
         * Replaced rather than cleared by each drive; an empty list means the fix has no address.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults, so every lookup sees the last drive's
            // address.
            return answer;
        }
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** As the user's "Allow" and a phone with GPS on, then Android's start of the launcher activity. */
    static ActivityController<gimAssist> launch() {
        // Granted on the application before the activity exists, so the start-up permission check
        // passes and the activity registers at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(gimAssist.class).setup();
    }

    static gimAssist start() {
        return launch().get();
    }

    /** Delivers one fix through the LocationManager and lets one second pass. */
    static void drive(double latitude, double longitude, float speed, double altitude,
                      String prefecture, String city) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setAltitude(altitude);
        // The current wall-clock and elapsed-realtime clocks make the fix look fresh to the app.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A new list each time keeps a fix without a prefecture from reusing the previous address.
        RouteGeocoder.answer = new ArrayList<>();
        if (prefecture != null) {
            Address address = new Address(Locale.getDefault());
            address.setAdminArea(prefecture);
            address.setLocality(city);
            RouteGeocoder.answer.add(address);
        }
        shadowOf(locationManager()).simulateLocation(fix);
        // Runs the main-looper tasks due within the next second before drive returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether the phone is vibrating; stops it, so that the next check sees only a new vibration. */
    static boolean vibrated() {
        boolean vibrating = shadowOf(vibrator()).isVibrating();
        vibrator().cancel();
        return vibrating;
    }

    /**
     * Walks the view tree depth first and prints each TextView's text on its own line, with line
     * breaks turned into spaces.
     */
    static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void printScreen(gimAssist activity, String title) {
        System.out.println("== " + title);
        printTexts(activity.findViewById(android.R.id.content));
        // This check also cancels the vibration, so each printed screen reports only vibrations
        // since the previous one.
        if (vibrated()) {
            System.out.println("  (the phone vibrates)");
        }
    }

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) {
            // The leading plus adds the optional -Dqualifiers value, such as ja-rJP, to the
            // current qualifiers.
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        gimAssist activity = start();
        printScreen(activity, "start");
        // -Droute is required: without it Paths.get receives null and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("route")))) {
            // Each line holds latitude, longitude, speed and altitude, then optionally prefecture
            // and city, split on whitespace; lines with fewer than four fields, such as blank
            // ones, are skipped.
            String[] f = line.trim().split("\\s+");
            if (f.length < 4) continue;
            drive(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]),
                    Double.parseDouble(f[3]), f.length > 4 ? f[4] : null, f.length > 5 ? f[5] : null);
            printScreen(activity, "fix " + line.trim());
        }
    }
}
