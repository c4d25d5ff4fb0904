// Stand-in for the maker's maps library: the row of one origin in a distance matrix.
package com.dortavik.maps.common.model.replicagoogle;

import java.util.Arrays;

public class DistanceMatrixRow {

  public DistanceMatrixElement[] elements;

  @Override
  public String toString() {
    return Arrays.toString(elements);
  }
}
