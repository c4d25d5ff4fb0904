// Stand-in for the maker's maps library: a step of a Google directions leg (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

public class DirectionsStep {

  public Distance distance;
  public Duration duration;
  public EncodedPolyline polyline;
}
