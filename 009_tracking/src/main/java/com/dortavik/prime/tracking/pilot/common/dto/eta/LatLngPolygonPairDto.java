/*
 * Pairs a coordinate with a region polygon id and the node id and type it relates to. Jackson
 * skips unknown JSON fields, and Lombok supplies the builder, accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.eta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class LatLngPolygonPairDto {
  private LatLng latlng;
  private Long regionPolygonId;
  private Long nodeId;
  private NodeType nodeType;

}
