/*
 * Holds one vehicle event record: journey, node, start position, event type, start and end times,
 * distance, time and movement type. A VcDto is built either from a VCReplica or as a copy of
 * another VcDto. A static comparator orders records by start time.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.vc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VCReplica;

import java.util.Comparator;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class VcDto {
  private Long id;

  private Long journeyId;

  private Long vcNodeId;

  private Long nodeId;

  private NodeType nodeType;

  private String vehicleNumber;

  private Double startLatitude;

  private Double startLongitude;

  private String eventType;

  private DateTime eventStartTime;

  private DateTime eventEndTime;

  private Double distanceTravelled;

  private Double time;

  private String movementType;

  /**
   * Copies every field except nodeId and nodeType, which stay null until their setters are called.
   */
  public VcDto(VCReplica replica) {
    id = replica.getId();
    journeyId = replica.getJourneyId();
    vcNodeId = replica.getVcNodeId();
    vehicleNumber = replica.getVehicleNumber();
    startLatitude = replica.getStartLatitude();
    startLongitude = replica.getStartLongitude();
    eventType = replica.getEventType();
    eventStartTime = replica.getEventStartTime();
    eventEndTime = replica.getEventEndTime();
    distanceTravelled = replica.getDistanceTravelled();
    time = replica.getTime();
    movementType = replica.getMovementType();
  }

  /**
   * Copies all fourteen fields, including nodeId and nodeType that the replica constructor leaves
   * unset; the copy shares the same field objects.
   */
  public VcDto(VcDto replica) {
    id = replica.getId();
    journeyId = replica.getJourneyId();
    vcNodeId = replica.getVcNodeId();
    nodeId = replica.getNodeId();
    nodeType = replica.getNodeType();
    vehicleNumber = replica.getVehicleNumber();
    startLatitude = replica.getStartLatitude();
    startLongitude = replica.getStartLongitude();
    eventType = replica.getEventType();
    eventStartTime = replica.getEventStartTime();
    eventEndTime = replica.getEventEndTime();
    distanceTravelled = replica.getDistanceTravelled();
    time = replica.getTime();
    movementType = replica.getMovementType();
  }

  // Orders by event start time, compared at whole-second precision.
  @JsonIgnore
  public static Comparator<VcDto> getStartTimeComparator() {
    // Millis are divided by 1000 before subtracting, so 10,999 ms and 10,000 ms both become 10 and
    // compare equal; every compared record needs a non-null eventStartTime.
    return (vc1, vc2) ->
        (int) ((vc1.getEventStartTime().getMillis() / 1000) -
            (vc2.getEventStartTime().getMillis() / 1000));
  }
}
