/*
 * Carries one travel leg between two typed nodes: its elapsed time in milliseconds, its distance
 * in metres and its last update time. Both copying constructors go through setStartNode and
 * setEndNode, which keep startEndNodeHash in step with the four node fields. Readers can scale the
 * stored time by vehicle type or by a default increase. The static hash builders give callers the
 * same key without an instance.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class HopPolylineDto {

  private NodeType startNodeType;
  private NodeType endNodeType;

  private Long startNodeId;
  private Long endNodeId;

  private Long deltaMillis;
  private Long distanceInMeters;

  /**
   * Key of the form startType_startId_endType_endId. Only setStartNode, setEndNode and
   * updateStartEndNodeHash rebuild it; the plain field setters leave it unchanged.
   */
  private String startEndNodeHash;

  private DateTime lastUpdatedTimestamp;

  /**
   * The hash is not copied from the entity. After setStartNode it still holds null for the end
   * side, and setEndNode then rebuilds it in full.
   */
  public HopPolylineDto(HopPolyline hopPolyline) {
    setStartNode(hopPolyline.getStartNodeType(), hopPolyline.getStartNodeId());
    setEndNode(hopPolyline.getEndNodeType(), hopPolyline.getEndNodeId());
    setDeltaMillis(hopPolyline.getDeltaMillis());
    setDistanceInMeters(hopPolyline.getDistanceInMeters());
    setLastUpdatedTimestamp(hopPolyline.getLastUpdatedTimestamp());
  }

  /**
   * With no vehicle type, the stored value comes back unchanged. Otherwise it is scaled by (100 +
   * percentage) / 100 in long arithmetic, which truncates: 1000 ms at 15 gives 1000 * 115 / 100 =
   * 1150.
   */
  public Long getDeltaMillis(String vehicleType) {
    if (vehicleType == null) {
      return getDeltaMillis();
    }

    return this.deltaMillis *
        (100 + Constants.getHopPolylineTatPercentageIncrease(vehicleType)) / 100L;
  }

  /**
   * Excluded from JSON. Adds the rounded default share of the time, plus MILLIS_IN_HOUR, to the
   * stored time.
   */
  @JsonIgnore
  public Long getIncreasedDeltaMillis() {
    return deltaMillis + Math.round(Constants.DEFAULT_HOP_POLY_LINE_TAT_INCREASE * getDeltaMillis()) + Constants.MILLIS_IN_HOUR;
  }

  public void setStartNode(IPrimeNode node) {
    setStartNode(node.getNodeType(), node.getNodeId());
  }

  public void setStartNode(NodeType startNodeType, Long startNodeId) {
    this.setStartNodeType(startNodeType);
    this.setStartNodeId(startNodeId);
    this.updateStartEndNodeHash();
  }

  public void setEndNode(IPrimeNode node) {
    setEndNode(node.getNodeType(), node.getNodeId());
  }

  public void setEndNode(NodeType EndNodeType, Long EndNodeId) {
    this.setEndNodeType(EndNodeType);
    this.setEndNodeId(EndNodeId);
    this.updateStartEndNodeHash();
  }

  /**
   * A null part is written as the text null, so start id 5 and end id 9 give type_5_type_9.
   */
  public void updateStartEndNodeHash() {
    this.startEndNodeHash = this.startNodeType + "_" + this.startNodeId + "_" +
        this.endNodeType + "_" + this.endNodeId;
  }

  public static String getStartEndNodeHash(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId) {
    return startNodeType + "_" + startNodeId + "_" + endNodeType + "_" + endNodeId;
  }

  public static String getStartEndNodeHash(IPrimeNode startNode, IPrimeNode endNode) {
    return getStartEndNodeHash(startNode.getNodeType(), startNode.getNodeId(),
        endNode.getNodeType(), endNode.getNodeId());
  }

  /**
   * Leaves deltaMillis and lastUpdatedTimestamp unset.
   */
  public HopPolylineDto(NodeDto startNode, NodeDto endNode, Long distanceInMeters) {
    this.setStartNode(startNode);
    this.setEndNode(endNode);
    this.setDistanceInMeters(distanceInMeters);
  }
}
