// Stand-in for the maker's maps library: one origin-destination pair of a distance matrix (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

public class DistanceMatrixElement {

  public DistanceMatrixElementStatus status;
  public Distance distance;
  public Duration duration;

  @Override
  public String toString() {
    return "[DistanceMatrixElement " + status + " distance=" + distance + " duration=" + duration
        + "]";
  }
}
