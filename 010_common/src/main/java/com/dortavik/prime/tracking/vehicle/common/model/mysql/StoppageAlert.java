/*
 * Persists one vehicle stoppage as a row of stoppage_alert, recording where and when the vehicle
 * stood, the journey and node it relates to, and the ids of the node-tracking records before and
 * after it. Both constructors copy the vehicle number, stop coordinates, location text and start,
 * temporary start and end timestamps from a VehicleMovementEventDto. They differ only in where
 * journey and node come from: an optional LineHaulTrip and NodeDto, or a current
 * VehicleNodeTracking. Neither constructor sets the ticket, notification and departure timestamps
 * or the alert type, so these start null and are filled later through setters or the builder.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleMovementEventDto;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Accessors are declared per field rather than on the class. The builder uses the all-args
 * constructor, which sits alongside the two hand-written ones.
 */
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "stoppage_alert")
public class StoppageAlert extends AbstractEntity {

  private static final long serialVersionUID = 610785871201153479L;

  @Getter
  @Setter
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Getter
  @Setter
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Getter
  @Setter
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Getter
  @Setter
  @Column(name = "journey_id")
  private Long journeyId;

  @Getter
  @Setter
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Getter
  @Setter
  @Column(name = "node_id")
  private Long nodeId;

  @Getter
  @Setter
  @Column(name = "prev_vnt_id")
  private Long previousVntId;

  @Getter
  @Setter
  @Column(name = "next_vnt_id")
  private Long nextVntId;

  /**
   * Both constructors build this point with x as longitude and y as latitude.
   */
  @Getter
  @Setter
  @Column(name = "stoppage_point")
  private Point stoppagePoint;

  @Getter
  @Setter
  @Column(name = "location_string")
  private String locationString;

  @Getter
  @Setter
  @Column(name = "stoppage_start_timestamp")
  private DateTime stoppageStartTimestamp;

  @Getter
  @Setter
  @Column(name = "stoppage_end_timestamp")
  private DateTime stoppageEndTimestamp;

  @Getter
  @Setter
  @Column(name = "temp_start_timestamp")
  private DateTime tempStartTimestamp;

  @Getter
  @Setter
  @Column(name = "ticket_generation_timestamp")
  private DateTime ticketGenerationTimestamp;

  @Getter
  @Setter
  @Column(name = "notification_generation_timestamp")
  private DateTime notificationGenerationTimestamp;

  @Getter
  @Setter
  @Column(name = "departure_timestamp")
  private DateTime departureTimestamp;

  @Getter
  @Setter
  @Column(name = "alert_type")
  @Enumerated(EnumType.STRING)
  private AlertType alertType;

  public StoppageAlert(VehicleMovementEventDto movementEventDto, NodeDto nodeDto, LineHaulTrip lht,
                       VehicleNodeTracking prevVnt, VehicleNodeTracking nextVnt) {
    this.vehicleNumber = movementEventDto.getSourceId();
    // Journey fields are set only when a trip is given, and then the type is always TRIP;
    // otherwise both stay null.
    if (null != lht) {
      this.journeyType = JourneyType.TRIP;
      this.journeyId = lht.getId();
    }

    if (null != nodeDto) {
      this.nodeType = nodeDto.getNodeType();
      this.nodeId = nodeDto.getNodeId();
    }

    if (null != prevVnt) {
      this.previousVntId = prevVnt.getId();
    }

    if (null != nextVnt) {
      this.nextVntId = nextVnt.getId();
    }
    // Coordinate takes x then y, so longitude goes first: longitude 77.2 and latitude 28.6 give
    // POINT(77.2 28.6). A new default factory is used each time, and no SRID is set on the point
    // here.
    GeometryFactory geometryFactory = new GeometryFactory();
    this.stoppagePoint = geometryFactory.createPoint(new Coordinate(movementEventDto.getLongitude(),
        movementEventDto.getLatitude()));
    this.locationString = movementEventDto.getStoppedLocation();
    this.stoppageStartTimestamp = movementEventDto.getEventStartAt();
    this.tempStartTimestamp = movementEventDto.getTempStartTimestamp();
    this.stoppageEndTimestamp = movementEventDto.getEventEndAt();
  }

  /**
   * Unlike the other constructor, journey and node come from currentVnt. It is dereferenced
   * without a null check, so it must not be null. The journey type is copied as it is rather than
   * forced to TRIP.
   */
  public StoppageAlert(VehicleMovementEventDto movementEventDto, VehicleNodeTracking currentVnt,
                       VehicleNodeTracking prevVnt, VehicleNodeTracking nextVnt) {
    this.vehicleNumber = movementEventDto.getSourceId();
    this.journeyType = currentVnt.getJourneyType();
    this.journeyId = currentVnt.getJourneyId();
    GeometryFactory geometryFactory = new GeometryFactory();
    this.stoppagePoint = geometryFactory.createPoint(new Coordinate(movementEventDto.getLongitude(),
        movementEventDto.getLatitude()));
    this.locationString = movementEventDto.getStoppedLocation();
    this.stoppageStartTimestamp = movementEventDto.getEventStartAt();
    this.tempStartTimestamp = movementEventDto.getTempStartTimestamp();
    this.stoppageEndTimestamp = movementEventDto.getEventEndAt();
    this.nodeType = currentVnt.getNodeType();
    this.nodeId = currentVnt.getNodeId();
    if (null != prevVnt) {
      this.previousVntId = prevVnt.getId();
    }

    if (null != nextVnt) {
      this.nextVntId = nextVnt.getId();
    }
  }
}
