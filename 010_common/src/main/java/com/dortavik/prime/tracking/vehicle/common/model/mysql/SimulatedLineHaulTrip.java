/*
 * Maps one row of the simulated_line_haul_trip table to a JPA entity, with Lombok generating the
 * accessors, and adds a few derived, read-only views. Two fallback getters each return the first
 * non-null value from a pair of timestamps. A comparator orders trips by placement time, and the
 * journey type is fixed. The derived getters are marked to be skipped by Jackson, so they do not
 * appear in JSON output.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.simulation.TripDirection;

import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "simulated_line_haul_trip")
@Data
@ToString
@EqualsAndHashCode(callSuper = false, of = {"id"})
public class SimulatedLineHaulTrip extends AbstractEntity {

  private static final long serialVersionUID = 2988243686666035575L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "lane_id")
  private Long laneId;

  @Column(name = "client_route_id")
  private Long clientRouteId;

  @Column(name = "actual_route_id")
  private Long actualRouteId;

  @Column(name = "indent_id")
  private Long indentId;

  @Column(name = "commodity_id")
  private Long commodityId;

  @Column(name = "vehicle_type")
  @Enumerated(EnumType.STRING)
  private VehicleType vehicleType;

  @Column(name = "turn_around_time")
  private Double turnAroundTime;

  @Column(name = "placement_timestamp")
  private DateTime placementTimestamp;

  @Column(name = "dispatch_timestamp")
  private DateTime dispatchTimestamp;

  @Column(name = "planned_timestamp")
  private DateTime plannedTimestamp;

  @Column(name = "placement_assurance_dispatch_timestamp")
  private DateTime placementAssuranceDispatchTimestamp;

  @Column(name = "placed_timestamp")
  private DateTime placedTimestamp;

  @Column(name = "departure_timestamp")
  private DateTime departureTimestamp;

  @Column(name = "arrival_timestamp")
  private DateTime arrivalTimestamp;

  @Column(name = "closed_timestamp")
  private DateTime closedTimestamp;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "unloaded_timestamp")
  private DateTime unloadedTimestamp;

  // STRING mapping writes the constant's name to the column, so renaming a TripDirection or
  // TripStatus constant leaves existing rows unreadable.
  @Column(name = "trip_direction")
  @Enumerated(EnumType.STRING)
  private TripDirection tripDirection;

  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private TripStatus tripStatus;


  // Without JsonIgnore, Jackson would treat this getter-style method as a property named
  // placementOrDepartureTime.
  @JsonIgnore
  public DateTime getPlacementOrDepartureTime() {
    // Placement time wins when it is set; otherwise departure time is returned, which may itself
    // be null.
    if (null != this.placementTimestamp) {
      return this.placementTimestamp;
    } else {
      return this.departureTimestamp;
    }
  }

  @JsonIgnore
  public DateTime getPlacedOrPlacementTime() {
    // Placed time wins when it is set; otherwise placement time is returned, so the result can
    // still be null.
    if (null != this.placedTimestamp) {
      return this.placedTimestamp;
    } else {
      return this.placementTimestamp;
    }
  }

  /*
   * Returns a placement time comparator for SimulatedLineHaulTrip
   */
  public static Comparator<SimulatedLineHaulTrip> getPlacementTimeComparator() {
    return new Comparator<SimulatedLineHaulTrip>() {
      @Override
      public int compare(SimulatedLineHaulTrip t1, SimulatedLineHaulTrip t2) {
        // Earlier placement sorts first, for example 1000 ms against 2000 ms gives a negative
        // result; any trip with a null placement timestamp makes this throw NullPointerException.
        return Long.compare(t1.getPlacementTimestamp().getMillis(),
            t2.getPlacementTimestamp().getMillis());
      }
    };
  }

  @JsonIgnore
  public JourneyType getJourneyType() {
    // Always TRIP, whatever the field values are.
    return JourneyType.TRIP;
  }
}
