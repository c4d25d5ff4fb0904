// Stand-in for the maker's maps library: a Google directions answer (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

public class DirectionsResult {

  public DirectionsRoute[] routes;

  @Override
  public String toString() {
    return "[DirectionsResult routes=" + (routes == null ? 0 : routes.length) + "]";
  }
}
