/*
 * Checks coordinate conversion through PathCommandTable.applyCommandFromTable, which converts a
 * CoordinateConverter from one system number to another, with 5 as WGS84 longitude and latitude.
 * The tests cover a known projection value, a datum-only shift, a round trip for every pair of
 * systems at three places, and the null result for an unknown source system.
 */
package drawing.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CoordinateConversionTest {
    private static final int WGS84 = 5;
    /**
     * System 9 is left out; the last test shows that 9 as a source gives null.
     */
    private static final int[] SYSTEMS = {1, 2, 3, 4, 5, 6, 7, 8, 10};
    /** Seoul, Busan and Jeju, WGS84 longitude and latitude. */
    private static final double[][] PLACES = {{126.978, 37.5665}, {129.07, 35.18}, {126.53, 33.5}};

    private static CoordinateConverter convert(double x, double y, int from, int to) {
        return PathCommandTable.applyCommandFromTable(new CoordinateConverter(x, y), from, to);
    }

    /** Systems 4 and 10 keep whole grid units of 0.4 m, finer than 4e-6 degree. */
    private static boolean rounded(int system) {
        return system == 4 || system == 10;
    }

    @Test
    public void wgs84ToTmPutsTheCentralMeridianAtTheFalseEasting() {
        CoordinateConverter tm = convert(127.0, 37.5, WGS84, 7);
        // Longitude 127 lands at easting 200000 in system 7, and converting back restores both
        // degrees within 1e-6.
        assertEquals(200000.0, tm.easting, 1e-6);
        CoordinateConverter back = convert(tm.easting, tm.northing, 7, WGS84);
        assertEquals(127.0, back.easting, 1e-6);
        assertEquals(37.5, back.northing, 1e-6);
    }

    @Test
    public void wgs84ToBesselShiftsByTheDatumOnly() {
        CoordinateConverter bessel = convert(127.0, 37.5, WGS84, 6);
        // Only the datum changes here: about +0.0021 degree in longitude and -0.0028 in latitude.
        assertEquals(127.0021, bessel.easting, 1e-4);
        assertEquals(37.4972, bessel.northing, 1e-4);
    }

    @Test
    public void everyPairConvertsThereAndBack() {
        for (double[] place : PLACES) {
            for (int from : SYSTEMS) {
                // Each start point is the place expressed in the source system; both sides are
                // then compared in WGS84 degrees, so one tolerance in degrees fits every system,
                // whether it counts grid units or degrees.
                CoordinateConverter start = from == WGS84 ? new CoordinateConverter(place[0], place[1])
                        : convert(place[0], place[1], WGS84, from);
                for (int to : SYSTEMS) {
                    if (to == from) {
                        continue;
                    }
                    CoordinateConverter there = PathCommandTable.applyCommandFromTable(start, from, to);
                    CoordinateConverter back = PathCommandTable.applyCommandFromTable(there, to, from);
                    CoordinateConverter expected = from == WGS84 ? start : convert(start.easting, start.northing, from, WGS84);
                    CoordinateConverter actual = from == WGS84 ? back : convert(back.easting, back.northing, from, WGS84);
                    // The looser bound applies when the trip passes through a rounding system; 3
                    // places × 9 sources × 8 targets make 216 round trips.
                    double tolerance = rounded(to) ? 4e-6 : 1e-6;
                    String pair = place[0] + " " + from + "->" + to + "->" + from;
                    assertEquals(pair, expected.easting, actual.easting, tolerance);
                    assertEquals(pair, expected.northing, actual.northing, tolerance);
                }
            }
        }
    }

    @Test
    public void jejuComesBackThroughTheGridCorrection() {
        CoordinateConverter grid = convert(126.53, 33.5, WGS84, 4);
        CoordinateConverter back = convert(grid.easting, grid.northing, 4, WGS84);
        assertEquals(126.53, back.easting, 4e-6);
        assertEquals(33.5, back.northing, 4e-6);
    }

    @Test
    public void sameSystemWithoutACaseIsUnchangedAndUnknownGroupIsNull() {
        // A 2-to-2 request returns the input exactly, checked with zero tolerance.
        CoordinateConverter same = convert(1234.0, 5678.0, 2, 2);
        assertEquals(1234.0, same.easting, 0);
        assertEquals(5678.0, same.northing, 0);
        assertNull(PathCommandTable.applyCommandFromTable(new CoordinateConverter(1, 2), 9, 5));
    }
}
