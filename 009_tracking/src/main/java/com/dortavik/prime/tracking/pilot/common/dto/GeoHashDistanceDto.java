/*
 * Carries travel time and distance between two geohashes, together with typed start and end nodes.
 * Setting a node through setStartNode or setEndNode also rebuilds startEndNodeHash, a composite
 * key of both node types and ids. The plain Lombok field setters, the builder and the
 * all-arguments constructor do not rebuild it, so the key goes stale until updateStartEndNodeHash
 * is called. getDeltaMillis(vehicleType) scales the stored time by a percentage that depends on
 * the vehicle type.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.GeoHashDistance;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GeoHashDistanceDto {

  private String sourceHash;
  private String destinationHash;
  private Long deltaMillis;
  private Long distanceInMeters;

  private NodeType startNodeType;
  private NodeType endNodeType;

  private Long startNodeId;
  private Long endNodeId;
  private String startEndNodeHash;

  private DateTime lastUpdatedTimestamp;

  /**
   * Copies time, distance and timestamp from the stored row and leaves both hashes null. A null
   * node is skipped, so if both nodes are null the key is never built.
   */
  public GeoHashDistanceDto(GeoHashDistance geoHashDistance, IPrimeNode startNode,
      IPrimeNode endNode) {
    setDeltaMillis(geoHashDistance.getDeltaMillis());
    setDistanceInMeters(geoHashDistance.getDistanceInMeters());
    setLastUpdatedTimestamp(geoHashDistance.getLastUpdatedTimestamp());
    setStartNode(startNode);
    setEndNode(endNode);
  }

  public Long getDeltaMillis(String vehicleType) {
    if (vehicleType == null) {
      return getDeltaMillis();
    }
    // The arithmetic is integral and truncates. For example, 60000 ms with a 25 percent increase
    // gives 60000 * 125 / 100 = 75000.
    return deltaMillis * (100 + Constants.getHopPolylineTatPercentageIncrease(vehicleType)) / 100;
  }

  public void setStartNode(IPrimeNode node) {
    if (node == null) {
      return;
    }

    setStartNode(node.getNodeType(), node.getNodeId());
  }

  public void setStartNode(NodeType startNodeType, Long startNodeId) {
    setStartNodeType(startNodeType);
    setStartNodeId(startNodeId);

    updateStartEndNodeHash();
  }

  public void setEndNode(IPrimeNode node) {
    if (node == null) {
      return;
    }

    setEndNode(node.getNodeType(), node.getNodeId());
  }

  public void setEndNode(NodeType endNodeType, Long endNodeId) {
    setEndNodeType(endNodeType);
    setEndNodeId(endNodeId);

    updateStartEndNodeHash();
  }

  public void updateStartEndNodeHash() {
    // Unset parts appear as the text "null": with start type T, start id 12 and no end node, the
    // key is T_12_null_null.
    startEndNodeHash = startNodeType + "_" + startNodeId + "_" + endNodeType + "_" + endNodeId;
  }
}
