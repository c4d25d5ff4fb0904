/*
 * Holds a detour alert for a vehicle. The constructor builds one from three sources: cached
 * vehicle info supplies the previous node, the next node-tracking entry supplies the journey and
 * the next node, and the latest sensor reading supplies where and when the detour was seen.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Entity
@Table(name = "route_detour_alert")
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RouteDetourAlert extends AbstractEntity {

  /**
   * A fixed value keeps serialized instances compatible across recompiles, as long as the class is
   * serializable.
   */
  private static final long serialVersionUID = 610785871201107379L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "previous_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType previousNodeType;

  @Column(name = "previous_node_id")
  private Long previousNodeId;

  @Column(name = "next_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nextNodeType;

  @Column(name = "next_node_id")
  private Long nextNodeId;

  @Column(name = "detour_point")
  private Point detourPoint;

  @Column(name = "detour_timestamp")
  private DateTime detourTimestamp;

  /**
   * Every argument is dereferenced, so passing null for any of them throws NullPointerException
   * before the alert is built.
   */
  public RouteDetourAlert(VehicleInfo vehicleInfo,
      VehicleSensorInfo vehicleSensorInfo, VehicleNodeTracking nextVNT) {
    this.vehicleNumber = nextVNT.getVehicleNumber();
    this.journeyType = nextVNT.getJourneyType();
    this.journeyId = nextVNT.getJourneyId();
    this.previousNodeType = vehicleInfo.getPreviousNodeType();
    this.previousNodeId = vehicleInfo.getPreviousNodeId();
    this.nextNodeType = nextVNT.getNodeType();
    this.nextNodeId = nextVNT.getNodeId();
    // A default GeometryFactory uses a floating precision model and SRID 0, so the point carries
    // no spatial reference system.
    GeometryFactory geometryFactory = new GeometryFactory();
    // JTS takes x before y, so longitude goes first. For example, latitude 12.97 with longitude
    // 77.59 becomes Coordinate(77.59, 12.97), and swapping the two would place the point
    // elsewhere.
    this.detourPoint = geometryFactory.createPoint(
        new Coordinate(vehicleSensorInfo.getLongitude(), vehicleSensorInfo
            .getLatitude()));
    // The timestamp is when the last GPS data was received, not when this object was created.
    this.detourTimestamp = vehicleSensorInfo.getLastGpsDataReceivedTime();
  }
}
