/*
 * Computes great-circle kilometres on a sphere of radius 6371 km from degree inputs; one degree of
 * latitude along a meridian comes to about 111.19 km.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm;

/**
 * Great-circle distance between two points given in degrees, by the haversine formula.
 */
public class HaversineDistance {

  private static final double EARTH_RADIUS_IN_KILOMETERS = 6371.0;

  private HaversineDistance() {}

  public static double distanceInKilometers(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    // a is the squared half chord, between 0 and 1.
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
        * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return 2 * EARTH_RADIUS_IN_KILOMETERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }
}
