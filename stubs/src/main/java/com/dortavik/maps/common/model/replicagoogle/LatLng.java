// Stand-in for the maker's maps library: a point in degrees, as in Google's maps model (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

import java.io.Serializable;
import java.util.Locale;

public class LatLng implements Serializable {

  private static final long serialVersionUID = 1L;

  public double lat;
  public double lng;

  public LatLng() {
  }

  public LatLng(double lat, double lng) {
    this.lat = lat;
    this.lng = lng;
  }

  /** "lat,lng" with 8 decimals, as Google's URL parameters take it. */
  public String toUrlValue() {
    return String.format(Locale.ENGLISH, "%.8f,%.8f", lat, lng);
  }

  @Override
  public String toString() {
    return toUrlValue();
  }
}
