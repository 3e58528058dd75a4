/*
 * Checks StationGuide on its own, with its stations loaded, for the nearest-station, approach and
 * landmark rules that the screen builds on.
 */
package com.obvalix.LCLTravel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the station and landmark search that the screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class StationGuideTest {

    final StationGuide guide = new StationGuide();

    {
        // JUnit makes a new instance for each test, so every test starts from a freshly loaded
        // guide with no fix seen.
        guide.loadStations();
    }

    @Test
    public void nearestDemotesTheEarlierBestAndNoFixChangesNothing() {
        // Near MinamiShinjuku (1): Shinjuku (0) is demoted, then Sangubashi (2) is closer still.
        guide.updateNearestStation(35.6836f, 139.6986f);
        assertEquals(1, guide.currentStation);
        assertEquals(2, guide.secondNearest);
        // The distances are in metres to the current and the second-nearest station, checked to
        // within 2.
        assertEquals(16, guide.distanceResults[0], 2);
        assertEquals(709, guide.distanceResults[1], 2);

        // A zero latitude counts as no fix: the call returns 0 and keeps the current station.
        assertEquals(0, guide.updateNearestStation(0f, 139.6986f));
        assertEquals(1, guide.currentStation);
    }

    @Test
    public void approachCountsOnlyTheClosestReadingSoFar() {
        float[] latitudes = {35.6981f, 35.6963f, 35.6972f};
        int[] closest = {1, 1, 0};
        for (int i = 0; i < latitudes.length; i++) {
            guide.updateNearestStation(latitudes[i], 139.700258f);
            assertEquals(0, guide.currentStation);
            // Readings 35.6981 and 35.6963 are each the closest so far, giving 1, 1; 35.6972 is
            // farther than 35.6963, giving 0.
            assertEquals(closest[i], guide.isClosestStation());
        }
    }

    @Test
    public void landmarkIsNewOnceThenSeenThenOutOfReach() {
        assertEquals(2, guide.checkLandmark(35.6700f, 139.6870f));
        assertEquals("千代田線", guide.getLandmarkName());
        assertEquals(1, guide.checkLandmark(35.6701f, 139.6870f));
        assertEquals(0, guide.checkLandmark(35.6900f, 139.7000f));
        assertEquals(-1f, guide.getLandmarkDistance(), 0f);
    }
}
