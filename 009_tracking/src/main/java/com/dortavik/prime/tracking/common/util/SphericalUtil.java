package com.dortavik.prime.tracking.common.util;

import com.google.maps.model.LatLng;

/**
 * Great-circle distances in metres for the Google maps points and plain coordinates of the
 * tracking.common callers; the geometry is the one of pilot.common's SphericalUtil.
 */
public final class SphericalUtil {

  private SphericalUtil() {
  }

  public static double computeDistanceBetween(LatLng from, LatLng to) {
    return com.dortavik.prime.tracking.pilot.common.util.SphericalUtil.computeDistanceBetween(
        new com.dortavik.maps.common.model.replicagoogle.LatLng(from.lat, from.lng),
        new com.dortavik.maps.common.model.replicagoogle.LatLng(to.lat, to.lng));
  }

  /**
   * Null when any coordinate is missing.
   */
  public static Double computeDistanceBetween(Double fromLat, Double fromLng, Double toLat,
      Double toLng) {
    if (null == fromLat || null == fromLng || null == toLat || null == toLng) {
      return null;
    }
    return computeDistanceBetween(new LatLng(fromLat, fromLng), new LatLng(toLat, toLng));
  }
}
