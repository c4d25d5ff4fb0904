// Stand-in for the maker's maps library: a route of a Google directions answer (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DirectionsRoute {

  public String summary;
  public DirectionsLeg[] legs;

  @JsonProperty("overview_polyline")
  public EncodedPolyline overviewPolyline;
}
