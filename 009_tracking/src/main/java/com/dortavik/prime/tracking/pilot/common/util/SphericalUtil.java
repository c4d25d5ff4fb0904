package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.maps.common.model.replicagoogle.LatLng;

/**
 * Great-circle geometry on the Earth taken as a sphere of radius 6371009 m.
 */
public final class SphericalUtil {

  private static final double EARTH_RADIUS_METERS = 6371009;

  private SphericalUtil() {
  }

  /**
   * Shortest distance over the Earth's surface in metres (haversine formula).
   */
  public static double computeDistanceBetween(LatLng from, LatLng to) {
    double lat1 = Math.toRadians(from.lat);
    double lat2 = Math.toRadians(to.lat);
    double dLat = lat2 - lat1;
    double dLng = Math.toRadians(to.lng - from.lng);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
