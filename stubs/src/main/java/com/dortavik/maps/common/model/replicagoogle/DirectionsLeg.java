// Stand-in for the maker's maps library: a leg of a Google directions route (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

public class DirectionsLeg {

  public Distance distance;
  public Duration duration;
  public DirectionsStep[] steps;
}
