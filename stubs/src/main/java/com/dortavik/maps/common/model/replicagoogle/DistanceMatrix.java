// Stand-in for the maker's maps library: a Google distance matrix answer (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Arrays;

public class DistanceMatrix {

  @JsonProperty("origin_addresses")
  public String[] originAddresses;

  @JsonProperty("destination_addresses")
  public String[] destinationAddresses;

  public DistanceMatrixRow[] rows;

  @Override
  public String toString() {
    return "[DistanceMatrix rows=" + Arrays.toString(rows) + "]";
  }
}
