// Stand-in for the maker's maps library: a distance of the Google maps model (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Distance {

  @JsonProperty("value")
  public long inMeters;

  @JsonProperty("text")
  public String humanReadable;

  @Override
  public String toString() {
    return humanReadable != null ? humanReadable : inMeters + " m";
  }
}
