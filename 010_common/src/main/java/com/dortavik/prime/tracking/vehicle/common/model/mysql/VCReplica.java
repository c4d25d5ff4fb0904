/*
 * Maps read-only rows of the vc_replica table, each an event of a vehicle on a journey with a
 * start position, event type, start and end times, distance and time. Several fields are named
 * differently from their columns, such as trip_id read as journeyId.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Immutable;
import org.joda.time.DateTime;

@Entity
@Immutable
@Table(name = "vc_replica")
@Getter
@Setter
public class VCReplica {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "trip_id")
  private Long journeyId;

  /**
   * TripNodeWaitingTime takes its node id from a VCNodeReplica rather than from this column.
   */
  @Column(name = "node_id")
  private Long vcNodeId;

  @Column(name = "source_id")
  private String vehicleNumber;

  @Column(name = "start_latitude")
  private Double startLatitude;

  @Column(name = "start_longitude")
  private Double startLongitude;

  @Column(name = "running_status")
  private String eventType;

  @Column(name = "event_start_at")
  private DateTime eventStartTime;

  @Column(name = "event_end_at")
  private DateTime eventEndTime;

  @Column(name = "node_identified")
  private String nodeDescription;

  @Column(name = "km")
  private Double distanceTravelled;

  @Column(name = "time")
  private Double time;

  @Column(name = "movement_type")
  private String movementType;

  @JsonIgnore
  public static Comparator<VCReplica> getStartTimeComparator() {
    // Orders events by start time in whole seconds: 5,900 and 7,100 ms give 5 - 7 = -2, and events
    // in the same second compare equal.
    return (VCReplica vc1, VCReplica vc2) -> (int) ((vc1.getEventStartTime().getMillis() / 1000)
        - (vc2.getEventStartTime().getMillis()) / 1000);
  }
}
