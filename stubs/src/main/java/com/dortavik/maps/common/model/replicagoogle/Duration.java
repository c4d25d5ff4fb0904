// Stand-in for the maker's maps library: a duration of the Google maps model (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Duration {

  @JsonProperty("value")
  public long inSeconds;

  @JsonProperty("text")
  public String humanReadable;

  @Override
  public String toString() {
    return humanReadable != null ? humanReadable : inSeconds + " s";
  }
}
