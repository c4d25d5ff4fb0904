/*
 * Holds a coordinate and the id and type of a node for a no-entry polygon request. Unknown JSON
 * properties are ignored when it is deserialised.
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
public class EtaNoEntryPolygonRequestDto {
  private LatLng latlng;
  private Long nodeId;
  private NodeType nodeType;

  /**
   * Wraps the Lombok builder so that all three fields are set in one call. Arguments are stored as
   * given, including nulls.
   */
  public static EtaNoEntryPolygonRequestDto newReqeust(LatLng latLng, Long nodeId,
      NodeType nodeType) {
    return EtaNoEntryPolygonRequestDto.builder().latlng(latLng).nodeId(nodeId).nodeType(nodeType)
        .build();
  }
}
