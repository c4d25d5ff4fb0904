// Stand-in for the maker's maps library: status of one origin-destination pair of a distance matrix (Google's values).
package com.dortavik.maps.common.model.replicagoogle;

public enum DistanceMatrixElementStatus {
  OK,
  NOT_FOUND,
  ZERO_RESULTS,
  MAX_ROUTE_LENGTH_EXCEEDED
}
