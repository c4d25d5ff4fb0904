/*
 * Maps one row of vehicle_tracking_change_request_log2, a single trip-level change tied to a
 * parent request through requestId. The old and new node sequences are stored as text. The list
 * setters sort their input and write each entry as id:nodeType:nodeId between commas, and
 * getOldNodeSeq and getNewNodeSeq parse that text back into node DTOs. DTO lists and
 * tracking-entity lists produce the same format, so either setter variant feeds either getter.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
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

import org.joda.time.DateTime;

@Entity
@Table(name = "vehicle_tracking_change_request_log2")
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
  private String changeType; //EDIT, CREATE, DELETE

  @Column(name = "old_vnt_seq")
  private String oldVntSeq;

  @Column(name = "new_vnt_seq")
  private String newVntSeq;

  /**
   * Set when the object is constructed, so an instance starts with a value even if the setter is
   * never called.
   */
  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp = DateTime.now();

  /**
   * Copies only the journey type and id from the tracking row. requestId and both sequences stay
   * null until they are set.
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

  /**
   * Splitting ",7:<type>:42," gives an empty leading token, which is skipped below, and
   * "7:<type>:42"; String.split drops the trailing empty token. Only the type name and the node id
   * are read, and the tracking id in fields[0] is ignored. A null or empty string, or the lone ","
   * written for an empty list, yields an empty list.
   */
  private static List<NodeDto> getNodeSeq(String vntSeq) {
    if (vntSeq == null || vntSeq.isEmpty()) {
      return new ArrayList<>();
    }
    List<NodeDto> nodeDtos = new ArrayList<>();
    for (String s: vntSeq.split(",")) {
        if (s == null || s.isEmpty()) {
          continue;
        }
        String[] fields = s.split(":");
        // An unknown type name makes valueOf throw IllegalArgumentException, and a non-numeric id
        // makes parseLong throw NumberFormatException. A token with fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        nodeDtos.add(IPrimeNode.getPrimeNode(NodeType.valueOf(fields[1]), Long.parseLong(fields[2])));
    }
    return nodeDtos;
  }

  /**
   * Sorts the given list in place, so it must be non-null and mutable. Each entry gets a leading
   * comma and one more comma closes the string, so two rows become ",a,b," and an empty list
   * becomes ",".
   */
  public void setOldVntSeq(List<VehicleNodeTrackingDto> vnts) {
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
    this.oldVntSeq = sb.toString();
  }

  /**
   * Uses the same format as setOldVntSeq but builds it from tracking entities, so getOldNodeSeq
   * can read either one.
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
   * Writes newVntSeq from tracking entities in the same sorted, comma-wrapped format. It also
   * sorts the caller's list in place.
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

  public Long getId() {
    return id;
  }

  public Long getRequestId() {
    return requestId;
  }

  public JourneyType getJourneyType() {
    return journeyType;
  }

  public Long getJourneyId() {
    return journeyId;
  }

  public String getChangeType() {
    return changeType;
  }

  public String getOldVntSeq() {
    return oldVntSeq;
  }

  public String getNewVntSeq() {
    return newVntSeq;
  }

  public DateTime getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setRequestId(Long requestId) {
    this.requestId = requestId;
  }

  public void setJourneyType(JourneyType journeyType) {
    this.journeyType = journeyType;
  }

  public void setJourneyId(Long journeyId) {
    this.journeyId = journeyId;
  }

  public void setChangeType(String changeType) {
    this.changeType = changeType;
  }

  public void setCreatedTimestamp(DateTime createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  /**
   * JPA requires this no-argument constructor. The request class's helpers also use it before
   * filling fields through the setters.
   */
  public VehicleTrackingChangeRequest2() {}
}
