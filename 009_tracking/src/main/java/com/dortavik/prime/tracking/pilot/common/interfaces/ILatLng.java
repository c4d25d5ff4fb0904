/*
 * Exposes a coordinate pair and builds a new LatLng from it on each call.
 */
package com.dortavik.prime.tracking.pilot.common.interfaces;

import com.dortavik.maps.common.model.replicagoogle.LatLng;

public interface ILatLng {

  Double getLat();

  Double getLng();

  default LatLng getLatLng() {
    return new LatLng(getLat(), getLng());
  }
}
