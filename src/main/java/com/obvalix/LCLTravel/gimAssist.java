/*
 * Shows a live travel display built from location fixes: station proximity, landmark alerts,
 * speed, altitude and the current administrative area. onLocationChanged stores each new fix in
 * gpsValues. A self-reposting runnable on the main looper calls refreshDisplay about once a
 * second. refreshDisplay feeds that fix to the StationGuide tracker and writes the results into
 * the views. Location callbacks and the refresh both run on the main thread, so gpsValues is
 * shared without locking. onCreate loads the layout and stations before the first refresh can run,
 * and onDestroy stops the refresh loop and location updates.
 */
package com.obvalix.LCLTravel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Of the listener interfaces, only onLocationChanged does any work; the sensor, provider-status
 * and text-to-speech callbacks have empty bodies.
 */
public class gimAssist extends AppCompatActivity
        implements SensorEventListener, LocationListener,
        TextToSpeech.OnInitListener {

    private HandlerThread workerThread;
    private Handler workerHandler;
    TextView sampleText;
    TextView dispText;
    TextView[] unitViews;

    long startNanos;
    Date startDate;

    //latitude/longitude/speed/alt/distance
    double[] gpsValues = new double[5];
    /**
     * Epoch milliseconds taken from Location.getTime of the latest fix; it stays 0 until the first
     * fix arrives, which refreshDisplay uses to hide the fix-age label.
     */
    long lastFixTime = 0;
    /**
     * Running sum in metres of the straight-line distance between consecutive fixes; the first fix
     * adds nothing.
     */
    float totalDistance = 0;

    /**
     * Station list is loaded in onCreate before the refresh loop starts, so every refreshDisplay
     * call queries a populated tracker.
     */
    StationGuide tracker = new StationGuide();

    /**
     * Durations in milliseconds alternating off and on, starting with a zero delay; onCreate
     * scales each entry by 1.5, so 150 becomes 225 and 40 becomes 60.
     */
    long[] vibrationPattern = new long[]{0, 150, 50, 150, 50, 150, 50, 60,
            40, 60, 40, 60, 40, 60, 40, 200};
    int counter = 0;

    final Handler uiHandler = new Handler();
    /**
     * Shared between onCreate, which posts it, and onDestroy, which removes it; without the
     * removal it would keep touching views after the activity is gone.
     */
    final Runnable refreshTask = new Runnable() {
        int tick = 0;

        @Override
        public void run() {
            refreshDisplay();
            // Reposts itself, so the display refreshes about once a second until onDestroy.
            uiHandler.postDelayed(this, 1000);
        }
    };

    float maxSpeed = 0.0f;

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Needs either fine or coarse permission; if neither is held it shows the permission dialog
     * and returns, and onRequestPermissionsResult calls back here once one is granted.
     */
    void requestLocation(Bundle savedInstanceState) {
        if (ActivityCompat.checkSelfPermission(getApplication(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getApplication(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    1985);
            // Nothing is registered yet; registration waits for the permission result.
            return;
        }
        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        String provider;
        // Prefers GPS, falls back to the network provider, and if both are off opens the system
        // location settings instead of registering.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                return;
            }
        }
        // Asks for updates at most every 500 ms and only after moving at least 1 m; with no looper
        // argument the callbacks come on this (main) thread.
        locationManager.requestLocationUpdates(provider, 500, 1, this);
    }

    /**
     * Far-from-station layout: nearest and second-nearest station names with both distances
     * converted from metres to km, e.g. 1234 m shows as "1.2[km]".
     */
    void showDistances(){
        ((TextView) findViewById(R.id.sample_text)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
        ((TextView) findViewById(R.id.textCycLR)).setText(String.format("%s", tracker.getStationName(tracker.secondNearest)));
        ((TextView) findViewById(R.id.textDistance0)).setText(String.format("%.1f[km]", tracker.distanceResults[0]/1000.0f));
        ((TextView) findViewById(R.id.textDistance1)).setText(String.format("%.1f[km]", tracker.distanceResults[1]/1000.0f));
    }

    /**
     * Runs once per refresh tick and rebuilds every label from the current gpsValues, so it
     * reflects the latest fix even if several arrived since the last tick.
     */
    void refreshDisplay() {
        tracker.updateNearestStation((float) gpsValues[0], (float) gpsValues[1]);

        final Locale theLocale = Locale.getDefault();
        // A negative index means the tracker found no current station, and only the placeholder
        // "----" is shown.
        if (tracker.currentStation >= 0) {

            // Within 200m of the nearest station
            if (tracker.distanceResults[0] < 200.0f) {
                // Only the exact ja_JP locale takes the Japanese branch; any other locale,
                // including plain Japanese without a country, gets the English text.
                if (theLocale.equals(Locale.JAPAN)) {
                    ((TextView) findViewById(R.id.sample_text)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
                    ((TextView) findViewById(R.id.textCycLR)).setText(R.string.ARRIVAL);
                    ((TextView) findViewById(R.id.textDistance0)).setText("");
                    ((TextView) findViewById(R.id.textDistance1)).setText("");
                } else {
                    ((TextView) findViewById(R.id.sample_text)).setText("We are at");
                    ((TextView) findViewById(R.id.textCycLR)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
                    ((TextView) findViewById(R.id.textDistance1)).setText("");
                    ((TextView) findViewById(R.id.textDistance0)).setText("");
                }
                // Records the speed in m/s while inside the 200 m radius; it is later shown
                // multiplied by 3.6 as km/h.
                tracker.setPassingSpeed((float) gpsValues[2]);
            } else {
                // closest --- 200m < range
                if (tracker.isClosestStation() == 1) {
                    // Between 200 m and 1000 m the display switches from the two-station view to a
                    // single station with its distance; at 1000 m or more showDistances is used.
                    if (tracker.distanceResults[0] < 1000.0f) {
                        // closest --- 200m < range < 1000m
                        if (theLocale.equals(Locale.JAPAN)) {
                            ((TextView) findViewById(R.id.sample_text)).setText(R.string.SOON);
                            ((TextView) findViewById(R.id.textCycLR)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
                            ((TextView) findViewById(R.id.textDistance1)).setText(String.format("%.1f[km]", tracker.distanceResults[0] / 1000.0f));
                            ((TextView) findViewById(R.id.textDistance0)).setText("");
                        } else {
                            ((TextView) findViewById(R.id.sample_text)).setText("We are arriving at");
                            ((TextView) findViewById(R.id.textCycLR)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
                            ((TextView) findViewById(R.id.textDistance1)).setText(String.format("%.1f[km]", tracker.distanceResults[0] / 1000.0f));
                            ((TextView) findViewById(R.id.textDistance0)).setText("");
                        }
                    } else {
                        // closest --- 1000m < range
                        showDistances();
                    }
                } else {
                    // Same 1000 m split for the case where the tracker does not report the nearest
                    // station as the closest one.
                    if (tracker.distanceResults[0] < 1000.0f) {
                        // not closest --- 200m < range < 1000m
                        if (theLocale.equals(Locale.JAPAN)) {
                            ((TextView) findViewById(R.id.sample_text)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
                            ((TextView) findViewById(R.id.textCycLR)).setText("\u904e\u304e\u307e\u3057\u305f");
                            ((TextView) findViewById(R.id.textDistance1)).setText(String.format("%.1f[km]", tracker.distanceResults[0] / 1000.0f));
                            ((TextView) findViewById(R.id.textDistance0)).setText("");
                        } else {
                            ((TextView) findViewById(R.id.sample_text)).setText(String.format("%s", tracker.getStationName(tracker.currentStation)));
                            ((TextView) findViewById(R.id.textCycLR)).setText("passed");
                            ((TextView) findViewById(R.id.textDistance1)).setText(String.format("%.1f[km]", tracker.distanceResults[0] / 1000.0f));
                            ((TextView) findViewById(R.id.textDistance0)).setText("");
                        }
                    } else {
                        // not closest --- 1000m < range
                        showDistances();
                    }
                }
            }
        } else {
            ((TextView) findViewById(R.id.sample_text)).setText(String.format("----"));
        }

        // The passed-station line only updates when the tracker reports a non-negative passing
        // speed, so the previous text stays until one is recorded; 10 m/s shows as 36.0 km/h.
        if (tracker.getPassingSpeed() >= 0.0f) {
            if (theLocale.equals(Locale.JAPAN)) {
                ((TextView) findViewById(R.id.textLR)).setText(String.format(
                        "%s\u99c5\u3092%.1f[km/h]\u3067\u901a\u904e", tracker.getPreviousStationName(),
                        tracker.getPassingSpeed() * 3.6f));
            } else {
                ((TextView) findViewById(R.id.textLR)).setText(String.format(
                        "%s was passed in %.1f[km/h]", tracker.getPreviousStationName(), tracker.getPassingSpeed() * 3.6f));
            }
        }

        // Skips the age label until a fix has set lastFixTime.
        if (lastFixTime > 10) {
            // Seconds since the fix timestamp; a fix taken 5000 ms ago shows "GPS 5[s]".
            float timeSpan = ((new Date().getTime()) - lastFixTime) / 1000.0f;
            // Clamps to zero when the fix timestamp is ahead of the device clock.
            if (timeSpan < 0.0f) timeSpan = 0.0f;
            if (theLocale.equals(Locale.JAPAN)) {
                ((TextView) findViewById(R.id.textCYCR)).setText(String.format("GPS %.0f\u79d2\u524d", timeSpan));
            } else {
                ((TextView) findViewById(R.id.textCYCR)).setText(String.format("GPS %.0f[s]", timeSpan));
            }
        }

        // Status 1 or higher shows the landmark name and distance; status 2 also triggers the
        // vibration pattern, and anything below 1 resets the text to "---".
        int status = tracker.checkLandmark((float) gpsValues[0], (float) gpsValues[1]);
        if (status >= 1) {
            if (status == 2) vibrate();

            if (theLocale.equals(Locale.JAPAN)) {
                ((TextView) findViewById(R.id.textComment)).setText(String.format("\u307e\u3082\u306a\u304f%s\u3067\u3059 %.0f[m]",
                        tracker.getLandmarkName(), tracker.getLandmarkDistance()));
            } else {
                ((TextView) findViewById(R.id.textComment)).setText(String.format("We are at %s. %.0f[m]",
                        tracker.getLandmarkEnglishName(), tracker.getLandmarkDistance()));
            }
        } else {
            ((TextView) findViewById(R.id.textComment)).setText("---");
        }

        // Runs the geocoder lookup on every tick, on the main thread.
        showAddress();

        // Fix speed is in m/s; multiplying by 3.6 converts to km/h for both the current and the
        // maximum display.
        float speed = (float) (gpsValues[2] * 3.6);
        // Maximum is kept only for this activity instance and starts at 0 on each onCreate.
        if (maxSpeed < speed)
            maxSpeed = speed;

        ((TextView) findViewById(R.id.textTL)).setTextColor(Color.RED);
        ((TextView) findViewById(R.id.textTL)).
                setText(String.format("%.1f", speed));
        ((TextView) findViewById(R.id.textTR)).setText(String.format("%.1f", maxSpeed));
        ((TextView) findViewById(R.id.textLL)).setText(String.format("%.1f", gpsValues[3]));
    }

    /**
     * Requires the layout from setContentView, since the AdView is looked up by id.
     */
    void loadAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Called after setContentView so the lookups find views; setUnitLabels in onResume depends on
     * the first three unitViews entries set here.
     */
    void findViews() {
        sampleText = (TextView) findViewById(R.id.sample_text);
        dispText = (TextView) findViewById(R.id.disp_text);

        unitViews = new TextView[8];
        unitViews[0] = (TextView) findViewById(R.id.TextUnitTL);
        unitViews[1] = (TextView) findViewById(R.id.textUnitTR);
        unitViews[2] = (TextView) findViewById(R.id.textUnit1L);
    }

    void showAddress() {
        // Without a geocoder backend the area label keeps whatever it showed before.
        if (!Geocoder.isPresent()) return;
        Geocoder gc = new Geocoder(this);
        List<Address> matches;
        try {
            // Asks for one result only and uses the first match.
            matches = gc.getFromLocation(gpsValues[0], gpsValues[1], 1);
            if (matches.size() >= 1) {
                String prefStr = matches.get(0).getAdminArea();
                String muniStr = matches.get(0).getLocality();
                // Joins the admin area and locality with no separator; when the admin area is null
                // the label is left unchanged even if a locality exists.
                if (prefStr != null) {
                    if (muniStr != null)
                        ((TextView) findViewById(R.id.textGearDisp)).setText(prefStr + muniStr);
                    else
                        ((TextView) findViewById(R.id.textGearDisp)).setText(prefStr);
                }
            }
        } catch (IOException e) {
            // A lookup failure leaves the previous area text in place.
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start time is recorded from both the monotonic clock and wall time.
        startNanos = SystemClock.elapsedRealtimeNanos();
        startDate = new Date(System.currentTimeMillis());

        tracker.loadStations();
        gpsValues[0] = 0.0;
        gpsValues[1] = 0.0;
        gpsValues[2] = 0.0;
        gpsValues[3] = 0.0;
        gpsValues[4] = 0.0;
        // Must come before loadAd, findViews and any findViewById call, which all need the
        // inflated layout.
        setContentView(R.layout.activity_acc_gets);

        loadAd();
        requestLocation(savedInstanceState);

        workerThread = new HandlerThread("writeThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // The post is queued and first runs after onCreate returns, so findViews has already
        // completed by the first refresh.
        uiHandler.post(refreshTask);

        findViews();

        // Scales the pattern in place; it runs once per activity instance, since the field is
        // re-created with each instance.
        for (int i = 0; i < vibrationPattern.length; i++) {
            vibrationPattern[i] = (long) (vibrationPattern[i] * 1.5f);
        }

        vibrate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh loop first so no further tick reads views during teardown.
        uiHandler.removeCallbacks(refreshTask);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Ends the worker looper so its thread can finish.
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the user grants either permission in the dialog, registers for updates.
        for (int result : grantResults) {
            if (requestCode == 1985 && result == PackageManager.PERMISSION_GRANTED) {
                requestLocation(null);
                return;
            }
        }
    }

    @Override
    public void onInit(int status) {

    }


    @Override
    public void onLocationChanged(Location location) {
        float[] distances = new float[3];
        // A stored position of exactly 0,0 is treated as no previous fix, so the first update
        // contributes zero distance.
        if (gpsValues[0] == 0.0 && gpsValues[1] == 0.0) {
            distances[0] = 0.0f;
        } else {
            // distanceBetween writes the distance in metres into distances[0]; the remaining slots
            // hold bearings and are not used here.
            Location.distanceBetween(gpsValues[0], gpsValues[1],
                    location.getLatitude(), location.getLongitude(), distances);
        }
        totalDistance += distances[0];

        // Overwrites all five slots together, so refreshDisplay always reads values from the same
        // fix.
        gpsValues[0] = location.getLatitude();
        gpsValues[1] = location.getLongitude();
        gpsValues[2] = location.getSpeed();
        gpsValues[3] = location.getAltitude();
        gpsValues[4] = distances[0];
        lastFixTime = location.getTime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // The single handled item opens AppPreferenceActivity; other items go to the
            // superclass.
            case R.id.optionsMenu_01:
                Intent intent = new Intent(this, AppPreferenceActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate has filled unitViews, so labels follow the current
        // string resources.
        setUnitLabels();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    void vibrate() {
        // +++ VIBRATION CHECK +++
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default shared preferences on each call, with vibration on when the key is
        // absent, so a changed setting applies to the next alert.
        boolean viewPoint = pref.getBoolean("viewPointVibration_key", true);
        if (!viewPoint) return;
        // --- VIBRATION CHECK ---

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once without looping.
        vibrator.vibrate(vibrationPattern, -1);
    }

    /**
     * Each label is the localized caption followed by its unit on a second line.
     */
    void setUnitLabels() {
        unitViews[0].setText(getString(R.string.CurSPEED) + "\nkm/h");
        unitViews[1].setText(getString(R.string.MaxSPEED) + "\nkm/h");
        unitViews[2].setText(getString(R.string.SEALEVEL) + "\n[m]");
    }
}
