/*
 * Records a stray alert for a vehicle at one node of a journey, with the vehicle's position and
 * the alert's start, end and ticket generation times. The hand-written constructor builds an alert
 * from a VehicleNodeTracking row and the vehicle's latest sensor reading. The Lombok builder and
 * all-args constructor offer other ways to create one.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleSensorInfo;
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

import org.joda.time.DateTime;

@Getter
@Setter
@Entity
@Builder
@Table(name = "stray_alert")
@NoArgsConstructor
@AllArgsConstructor
public class StrayAlert extends AbstractEntity {

  private static final long serialVersionUID = 5141853749850533384L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vnt_id")
  private Long vntId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  /**
   * JTS point with x as longitude and y as latitude; null when no coordinates were available.
   */
  @Column(name = "location")
  private Point location;

  @Column(name = "location_string")
  private String locationString;

  @Column(name = "alert_type")
  @Enumerated(EnumType.STRING)
  private AlertType alertType;

  @Column(name = "alert_start_timestamp")
  private DateTime alertStartTimestamp;

  @Column(name = "alert_end_timestamp")
  private DateTime alertEndTimestamp;

  @Column(name = "ticket_generation_timestamp")
  private DateTime ticketGenerationTimestamp;

  /**
   * vnt must not be null because its vehicle, journey and node fields are read first;
   * vehicleSensorInfo may be null.
   */
  public StrayAlert(final VehicleNodeTracking vnt, final VehicleSensorInfo vehicleSensorInfo,
      final AlertType alertType, final Long pilotId) {
    this.vehicleNumber = vnt.getVehicleNumber();
    this.pilotId = pilotId;
    this.journeyType = vnt.getJourneyType();
    this.journeyId = vnt.getJourneyId();
    this.vntId = vnt.getId();
    this.nodeType = vnt.getNodeType();
    this.nodeId = vnt.getNodeId();
    this.alertType = alertType;
    // A default GeometryFactory gives the point SRID 0 and floating precision, so no spatial
    // reference is recorded on it.
    final GeometryFactory geometryFactory = new GeometryFactory();
    // Both location fields are filled only when sensor info exists and latitude and longitude are
    // both non-null. Otherwise they stay null, even if a location string was available.
    if (null != vehicleSensorInfo && null != vehicleSensorInfo.getVehicleLatitude() && null != vehicleSensorInfo
        .getVehicleLongitude()) {
      // Coordinate takes x then y, so longitude goes first: latitude 12.9 and longitude 77.6
      // become x 77.6, y 12.9.
      this.location = geometryFactory.createPoint(new Coordinate(vehicleSensorInfo.getVehicleLongitude(),
          vehicleSensorInfo.getVehicleLatitude()));
      this.locationString = vehicleSensorInfo.getLastKnownLocationString();
    }
    // Start time is the moment of construction; the end and ticket timestamps are not set here.
    this.alertStartTimestamp = DateTime.now();
  }
}
