/*
 * Runs gimAssist end to end under Robolectric and checks what the user sees and what the phone
 * does. Most tests start it through TripRun, which grants location permission and turns GPS on
 * first. They then feed fixes with TripRun.drive, which gives the main looper one second after
 * each fix so that screen updates are done before the asserts. The RouteGeocoder shadow makes
 * addresses come from drive's prefecture and city arguments. TripRun.vibrated also cancels the
 * vibration, so each check sees only what happened since the previous one.
 */
package com.obvalix.LCLTravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

/** The jobs of gimAssist, started as Android starts it (see TripRun). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripRun.RouteGeocoder.class)
public class GimAssistTest {

    /**
     * Casts the view with this id to TextView; an id missing from the layout makes findViewById
     * return null and this line throw.
     */
    static String text(gimAssist activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenOpens() {
        gimAssist activity = TripRun.start();
        assertEquals("Speed\nkm/h", text(activity, R.id.TextUnitTL));
        assertEquals("Max speed\nkm/h", text(activity, R.id.textUnitTR));
        assertEquals("Altitude\n[m]", text(activity, R.id.textUnit1L));
        assertEquals("----", text(activity, R.id.sample_text));
        assertEquals("---", text(activity, R.id.textComment));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // The app vibrates at start before any fix arrives, while the settings switch is checked,
        // which is its default.
        assertTrue(TripRun.vibrated());
    }

    @Test
    public void withoutPermissionAsksForItAndRegistersOnceGranted() {
        // Built directly rather than through TripRun.launch, so no location permission is granted
        // and setup makes the activity ask for both.
        gimAssist activity = Robolectric.buildActivity(gimAssist.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, asked);
        assertTrue(shadowOf(TripRun.locationManager()).getLocationUpdateListeners().isEmpty());

        shadowOf(activity).grantPermissions(asked);
        // Robolectric's grantPermissions does not call the activity back, so the result is
        // delivered by hand; only then does the activity register for GPS.
        activity.onRequestPermissionsResult(1985, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(activity), shadowOf(TripRun.locationManager())
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void destroyRemovesUpdatesAndRefresh() {
        ActivityController<gimAssist> controller = TripRun.launch();
        gimAssist activity = controller.get();
        assertFalse(shadowOf(TripRun.locationManager()).getLocationUpdateListeners().isEmpty());
        // After destroy the activity must be gone from the LocationManager's listeners, and
        // refreshTask must no longer be queued on uiHandler.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(TripRun.locationManager()).getLocationUpdateListeners().isEmpty());
        assertFalse(activity.uiHandler.hasCallbacks(activity.refreshTask));
    }

    @Test
    public void locationComesFromGpsElseNetworkElseSettingsOpen() {
        gimAssist activity = TripRun.start();
        ShadowLocationManager manager = shadowOf(TripRun.locationManager());
        assertEquals(List.of(activity), manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));

        // With GPS off and network on, requestLocation, given a null view, falls back to the
        // network provider; with neither on, it opens the location settings.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.requestLocation(null);
        assertEquals(List.of(activity), manager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));

        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.requestLocation(null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fixIsStoredAndItsDistanceAdded() {
        gimAssist activity = TripRun.start();
        TripRun.drive(35.690921, 139.700258, 10f, 40, null, null);
        // The first fix has no earlier fix to measure from, so the total stays 0.
        assertEquals(0f, activity.totalDistance, 0f);
        TripRun.drive(35.683469, 139.698517, 12f, 38, null, null);
        float[] moved = new float[1];
        Location.distanceBetween(35.690921, 139.700258, 35.683469, 139.698517, moved);
        assertEquals(moved[0], activity.totalDistance, 0.01f);
        // gpsValues is expected to hold latitude, longitude, speed in m/s, altitude and the
        // distance moved, which equals the total after this one step.
        assertArrayEquals(new double[]{35.683469, 139.698517, 12, 38, moved[0]}, activity.gpsValues, 0.01);
        assertTrue(activity.lastFixTime > 0);
    }

    @Test
    public void refreshShowsStationsApproachArrivalLandmarkAgeAddressAndSpeeds() {
        gimAssist activity = TripRun.start();
        // Clears the start-up vibration so that later checks see only vibrations caused by fixes.
        TripRun.vibrated();
        TripRun.drive(35.705, 139.705, 8f, 40, "東京都", "新宿区");
        assertEquals("Shinjuku", text(activity, R.id.sample_text));
        assertEquals("MinamiShinjuku", text(activity, R.id.textCycLR));
        assertEquals("1.6[km]", text(activity, R.id.textDistance0));
        assertEquals("2.5[km]", text(activity, R.id.textDistance1));
        assertEquals("GPS 0[s]", text(activity, R.id.textCYCR));
        // With both prefecture and city given, the two are joined with no separator.
        assertEquals("東京都新宿区", text(activity, R.id.textGearDisp));

        // A null city leaves only the prefecture. Coming near Shinjuku switches to the arriving
        // message, with Shinjuku on the second line.
        TripRun.drive(35.696, 139.701, 12f, 38, "東京都", null);
        assertEquals("We are arriving at", text(activity, R.id.sample_text));
        assertEquals("Shinjuku", text(activity, R.id.textCycLR));
        assertEquals("0.6[km]", text(activity, R.id.textDistance1));
        assertEquals("東京都", text(activity, R.id.textGearDisp));

        // This fix has no address, yet the earlier prefecture stays on screen.
        TripRun.drive(35.6836, 139.6986, 10f, 37, null, null);
        assertEquals("We are at", text(activity, R.id.sample_text));
        assertEquals("MinamiShinjuku", text(activity, R.id.textCycLR));
        // The passing speed and the current speed are this fix's 10 m/s times 3.6, which is 36.0
        // km/h.
        assertEquals("MinamiShinjuku was passed in 36.0[km/h]", text(activity, R.id.textLR));
        assertEquals("36.0", text(activity, R.id.textTL));
        // The maximum over the 8, 12 and 10 m/s fixes is 12 m/s, and 12 times 3.6 is 43.2.
        assertEquals("43.2", text(activity, R.id.textTR));
        assertEquals("37.0", text(activity, R.id.textLL));
        assertEquals("東京都", text(activity, R.id.textGearDisp));
        // Arriving at a station did not vibrate.
        assertFalse(TripRun.vibrated());

        TripRun.drive(35.6700, 139.6870, 15f, 35, null, null);
        assertEquals("We are at Tokyo Metoro Chiyoda Line. 147[m]", text(activity, R.id.textComment));
        assertTrue(TripRun.vibrated());
        // A fix 0.0001 degrees away finds the same landmark, which now counts as seen and does not
        // vibrate again.
        TripRun.drive(35.6701, 139.6870, 15f, 35, null, null);
        assertFalse(TripRun.vibrated());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseLocaleShowsJapaneseNamesAndTexts() {
        gimAssist activity = TripRun.start();
        assertEquals("現在の速度\nkm/h", text(activity, R.id.TextUnitTL));
        TripRun.drive(35.696, 139.701, 12f, 38, null, null);
        assertEquals("まもなく", text(activity, R.id.sample_text));
        assertEquals("新宿", text(activity, R.id.textCycLR));
        TripRun.drive(35.6836, 139.6986, 10f, 37, null, null);
        // In Japanese the at-station lines are swapped, with the name first and the arrival phrase
        // second.
        assertEquals("南新宿", text(activity, R.id.sample_text));
        assertEquals("到着しました", text(activity, R.id.textCycLR));
        assertEquals("南新宿駅を36.0[km/h]で通過", text(activity, R.id.textLR));
        assertEquals("GPS 0秒前", text(activity, R.id.textCYCR));
    }

    @Test
    public void settingsSwitchTurnsVibrationOff() {
        gimAssist activity = TripRun.start();
        TripRun.vibrated();
        shadowOf(activity).clickMenuItem(R.id.optionsMenu_01);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The first options menu item opens AppPreferenceActivity, which the test then builds from
        // that same intent.
        assertEquals(AppPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        AppPreferenceActivity settings =
                Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
        SwitchPreference vibration = (SwitchPreference) settings.findPreference("viewPointVibration_key");
        assertTrue(vibration.isChecked());
        // SwitchPreference.setChecked persists the value to the default shared preferences, where
        // the app reads it.
        vibration.setChecked(false);

        TripRun.drive(35.6700, 139.6870, 15f, 35, null, null);
        // The landmark is still shown and only the vibration is silenced. A fresh start then does
        // not vibrate either.
        assertEquals("We are at Tokyo Metoro Chiyoda Line. 147[m]", text(activity, R.id.textComment));
        assertFalse(TripRun.vibrated());
        TripRun.start();
        assertFalse(TripRun.vibrated());
    }
}
