/*
 * Records one temperature alert for a line-haul trip's vehicle: the reading, the commodity's
 * allowed range and setpoint, the vehicle's node and location, and the start, end and ticket
 * timestamps. The event constructor stamps the start time and delegates to
 * setTemperatureAlertData. That method copies fields from the trip, temperature rule, commodity,
 * vehicle state and sensor reading, and derives the trip status. reopen reactivates an existing
 * alert through the same method. A copy constructor and Lombok's builder, getters and setters
 * offer other ways to build and change an alert.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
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
@Entity
@Table(name = "temperature_alert")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemperatureAlert extends AbstractEntity {

  private static final long serialVersionUID = 37837858711153479L;

  /**
   * IDENTITY means the database assigns the id on insert, so it is null before the first save.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private TripStatus tripStatus;

  /* Temperature Alert Type */
  @Column(name = "alert_type")
  @Enumerated(EnumType.STRING)
  private AlertType alertType;

  /* Commodity for which the above alert is triggered */
  @Column(name = "commodity")
  private String commodity;

  /* Temperature corresponding to the alert (at the time of triggering alert) */
  @Column(name = "current_temperature")
  private Integer currentTemperature;

  /* Setpoint from the commodity temperature */
  @Column(name = "set_temperature")
  private Integer setTemperature;

  @Column(name = "min_temperature")
  private Integer minTemperature;

  @Column(name = "max_temperature")
  private Integer maxTemperature;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  /* Below fields correspond to LOCATION of vehicle at the time of triggering alert */
  @Column(name = "location")
  private Point location;

  @Column(name = "location_string")
  private String locationString;

  @Column(name = "alert_start_timestamp")
  private DateTime alertStartTimestamp;

  /**
   * reopen sets this back to null.
   */
  @Column(name = "alert_end_timestamp")
  private DateTime alertEndTimestamp;

  /* Time at which a ticket is generated for this alert */
  @Column(name = "ticket_generation_timestamp")
  private DateTime ticketGenerationTimestamp;

  /**
   * Every argument but alertType is dereferenced in setTemperatureAlertData and must be non-null.
   */
  public TemperatureAlert(AlertType alertType, LineHaulTrip lineHaulTrip,
      CommodityTemperature commodityTemperature, Commodity commodity, VehicleInfo vehicleInfo,
      VehicleSensorInfo vehicleSensorInfo) {

    this.alertType = alertType;
    // start timestamp marked as 'now'
    this.alertStartTimestamp = DateTime.now();
    setTemperatureAlertData(lineHaulTrip, commodityTemperature, commodity, vehicleInfo,
        vehicleSensorInfo);

  }

  /**
   * Copies id, vehicle, alert type, trip status, journey, commodity, node, ticket timestamp,
   * current temperature and the inherited isActive flag. Temperature bounds, setpoint, location
   * and start and end timestamps stay null.
   */
  public TemperatureAlert(TemperatureAlert temperatureAlert) {
    this.id = temperatureAlert.getId();
    this.vehicleNumber = temperatureAlert.getVehicleNumber();
    this.alertType = temperatureAlert.getAlertType();
    this.tripStatus = temperatureAlert.getTripStatus();
    this.journeyId = temperatureAlert.getJourneyId();
    this.commodity = temperatureAlert.getCommodity();
    this.nodeId = temperatureAlert.getNodeId();
    this.nodeType = temperatureAlert.getNodeType();
    this.ticketGenerationTimestamp = temperatureAlert.getTicketGenerationTimestamp();
    this.currentTemperature = temperatureAlert.getCurrentTemperature();
    this.isActive = temperatureAlert.getIsActive();
  }

  /**
   * Overwrites the reading and context fields but not alertType, id, timestamps or isActive, so it
   * can refresh an alert in place; all five arguments must be non-null.
   */
  public void setTemperatureAlertData(LineHaulTrip lineHaulTrip,
      CommodityTemperature commodityTemperature, Commodity commodity, VehicleInfo vehicleInfo,
      VehicleSensorInfo vehicleSensorInfo) {
    this.vehicleNumber = lineHaulTrip.getVehicleNumber();
    this.journeyId = lineHaulTrip.getJourneyId();
    this.commodity = commodity.getCommodity();
    // Math.round rounds half toward positive infinity, so a reading of 4.5 stores 5 and -4.5
    // stores -4. A missing reading stores null instead of failing on unboxing.
    this.currentTemperature =
        null != vehicleSensorInfo.getTemperature()
            ? Math.round(vehicleSensorInfo.getTemperature())
            : null;
    this.minTemperature = commodityTemperature.getMinTemperature();
    this.maxTemperature = commodityTemperature.getMaxTemperature();
    this.setTemperature = commodityTemperature.getSetTemperature();
    this.nodeId = vehicleInfo.getCurrentNodeId();
    this.nodeType = vehicleInfo.getCurrentNodeType();
    // Location of the vehicle from its sensor data
    this.setLocation(vehicleSensorInfo.getLatitude(), vehicleSensorInfo.getLongitude());
    this.locationString = vehicleSensorInfo.getLastKnownLocationString();
    // trip status
    if (null != lineHaulTrip.getDepartureTimestamp())
      this.tripStatus = TripStatus.RUNNING;
    else {
      // Reached only without a departure timestamp. A departure gives RUNNING even if a placed
      // timestamp is also set; here a placed timestamp gives PLACED, and neither gives PLANNED.
      if (null != lineHaulTrip.getPlacedTimestamp())
        this.tripStatus = TripStatus.PLACED;
      else
        this.tripStatus = TripStatus.PLANNED;
    }
  }


  /**
   * Lombok skips generating a setter when a same-named one-argument method exists, so the Integer
   * version must be written out beside the Float overload.
   */
  public void setCurrentTemperature(Integer currentTemperature) {
    this.currentTemperature = currentTemperature;

  }

  /**
   * Null clears the value; otherwise the float is rounded, so 36.6 stores 37.
   */
  public void setCurrentTemperature(Float currentTemperature) {
    if (null == currentTemperature) {
      this.currentTemperature = null;
    } else {
      this.currentTemperature = Math.round(currentTemperature);
    }
  }

  /**
   * Both values are unboxed into a JTS Coordinate, so either being null throws a
   * NullPointerException. Lombok still generates setLocation(Point), since this overload takes two
   * parameters.
   */
  public void setLocation(Double latitude, Double longitude) {
    GeometryFactory geometryFactory = new GeometryFactory();
    this.location = geometryFactory.createPoint(new Coordinate(latitude, longitude));
  }

  /**
   * Keeps the original id and alertStartTimestamp while making the alert active and open again,
   * then refreshes the reading and context from the new data.
   */
  public void reopen(LineHaulTrip lineHaulTrip, CommodityTemperature commodityTemperature,
      Commodity commodity, VehicleInfo vehicleInfo, VehicleSensorInfo vehicleSensorInfo) {
    this.isActive = true;
    this.alertEndTimestamp = null;
    setTemperatureAlertData(lineHaulTrip, commodityTemperature, commodity, vehicleInfo,
        vehicleSensorInfo);
  }

}
