/*
 * Persists one trip-level change under a parent request: a change type plus the node-tracking
 * sequences before and after, each encoded as a string. The setters sort a list and serialize it
 * as ",id:TYPE:nodeId,...,", with a leading and trailing comma. getOldNodeSeq and getNewNodeSeq
 * parse such a string back into node DTOs, keeping only the node type and node id.
 * createdTimestamp is set when the object is constructed, not by a lifecycle callback.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "vehicle_tracking_change_request_log2")
@Getter
@Setter
@NoArgsConstructor
public class VehicleTrackingChangeRequest2 {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "request_id")
  private Long requestId;
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;
  @Column(name = "journey_id")
  private Long journeyId;
  @Column(name = "change_type")
  private String changeType;
  @Column(name = "old_vnt_seq")
  private String oldVntSeq;
  @Column(name = "new_vnt_seq")
  private String newVntSeq;
  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp = DateTime.now();

  /**
   * Copies only the journey from vnt. Both sequences stay null, so both getters return empty lists
   * until a setter runs.
   */
  public VehicleTrackingChangeRequest2(VehicleNodeTracking vnt, String changeType) {
    this.journeyType = vnt.getJourneyType();
    this.journeyId = vnt.getJourneyId();
    this.changeType = changeType;
  }

  public List<NodeDto> getOldNodeSeq() {
    return getNodeSeq(oldVntSeq);
  }

  public List<NodeDto> getNewNodeSeq() {
    return getNodeSeq(newVntSeq);
  }

  // Parses a ",id:NODE_TYPE:nodeId,..." sequence into node DTOs
  private static List<NodeDto> getNodeSeq(String vntSeq) {
    if (vntSeq == null || vntSeq.isEmpty()) {
      return new ArrayList<>();
    }
    List<NodeDto> nodeDtos = new ArrayList<>();
    // The leading comma yields an empty first piece, which the next check skips, and split drops
    // the trailing empty piece. ",12:X:7,15:Y:9," (X and Y being NodeType names) gives the pieces
    // "", "12:X:7" and "15:Y:9", hence two nodes. An empty-list encoding "," gives no pieces at
    // all.
    for (String s : vntSeq.split(",")) {
      if (s == null || s.isEmpty())
        continue;
      String[] vnt = s.split(":");
      // Piece 0, the tracking id, is dropped. Piece 1 must be an exact NodeType constant name, or
      // valueOf throws IllegalArgumentException. A piece with fewer than three parts throws
      // ArrayIndexOutOfBoundsException, and a non-numeric node id throws NumberFormatException.
      nodeDtos.add(IPrimeNode.getPrimeNode(NodeType.valueOf(vnt[1]), Long.parseLong(vnt[2])));
    }
    return nodeDtos;
  }

  public void setOldVntSeq(List<VehicleNodeTrackingDto> vnts) {
    StringBuilder sb = new StringBuilder();
    // Sorts the caller's list in place by the DTO's natural ordering, which fixes the stored
    // order. A null list throws, and an empty list stores just ",".
    Collections.sort(vnts);
    for (VehicleNodeTrackingDto vnt : vnts) {
      sb.append(',');
      sb.append(vnt.getId());
      sb.append(':');
      sb.append(vnt.getNodeType().name());
      sb.append(':');
      sb.append(vnt.getNodeId());
    }
    sb.append(',');
    this.oldVntSeq = sb.toString();
  }

  /**
   * Produces the same format from entities, so a sequence built from either list type parses
   * identically.
   */
  public void setOldVntSeq2(List<VehicleNodeTracking> vnts) {
    StringBuilder sb = new StringBuilder();
    Collections.sort(vnts);
    for (VehicleNodeTracking vnt : vnts) {
      sb.append(',');
      sb.append(vnt.getId());
      sb.append(':');
      sb.append(vnt.getNodeType().name());
      sb.append(':');
      sb.append(vnt.getNodeId());
    }
    sb.append(',');
    this.oldVntSeq = sb.toString();
  }

  /**
   * Mirrors setOldVntSeq but writes newVntSeq.
   */
  public void setNewVntSeq(List<VehicleNodeTrackingDto> vnts) {
    StringBuilder sb = new StringBuilder();
    Collections.sort(vnts);
    for (VehicleNodeTrackingDto vnt : vnts) {
      sb.append(',');
      sb.append(vnt.getId());
      sb.append(':');
      sb.append(vnt.getNodeType().name());
      sb.append(':');
      sb.append(vnt.getNodeId());
    }
    sb.append(',');
    this.newVntSeq = sb.toString();
  }

  /**
   * Mirrors setOldVntSeq2 but writes newVntSeq. It too reorders the caller's list.
   */
  public void setNewVntSeq2(List<VehicleNodeTracking> vnts) {
    StringBuilder sb = new StringBuilder();
    Collections.sort(vnts);
    for (VehicleNodeTracking vnt : vnts) {
      sb.append(',');
      sb.append(vnt.getId());
      sb.append(':');
      sb.append(vnt.getNodeType().name());
      sb.append(':');
      sb.append(vnt.getNodeId());
    }
    sb.append(',');
    this.newVntSeq = sb.toString();
  }
}
