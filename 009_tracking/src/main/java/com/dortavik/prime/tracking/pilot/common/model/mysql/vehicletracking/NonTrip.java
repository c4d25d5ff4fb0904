/*
 * JPA entity for a vehicle duty that is not a trip. It exposes itself as an IJourney of type
 * NON_TRIP, and its own id serves as the journey id. Lombok generates accessors, but equality and
 * hash code use only id. The explicit vehicle-number setter makes that field write-once. Callers
 * can order instances by scheduled placement time with the static comparator.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.NonTripStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IJourney;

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
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;
import org.locationtech.jts.geom.Point;

/**
 * Non Trip event.
 * */
@Entity
@Table(name = "non_trip")
@Data
@EqualsAndHashCode(of = {"id"})
@NoArgsConstructor
public class NonTrip extends AbstractEntity implements IJourney {
  private static final long serialVersionUID = 2988243687777035575L;


  // IDENTITY lets the database assign the key on insert. Until then id is null, so two unsaved
  // instances compare equal.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "vehicle_duty_type")
  @Enumerated(EnumType.STRING)
  private VehicleDutyType vehicleDutyType;

  @Column(name = "vehicle_request_id")
  private Long vehicleRequestId;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "sch_departure_timestamp")
  private DateTime schDepartureTimestamp;

  @Column(name = "act_departure_timestamp")
  private DateTime actDepartureTimestamp;

  @Column(name = "sch_placement_timestamp")
  private DateTime schPlacementTimestamp;

  @Column(name = "act_placement_timestamp")
  private DateTime actPlacementTimestamp;

  @Column(name = "sch_arrival_timestamp")
  private DateTime schArrivalTimestamp;

  @Column(name = "act_arrival_timestamp")
  private DateTime actArrivalTimestamp;

  @Column(name = "planned_timestamp")
  private DateTime plannedTimestamp;

  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private NonTripStatus tripStatus = NonTripStatus.PLANNED;

  // Sets vehicleNumber directly, so a later setVehicleNumber call on this instance throws.
  public NonTrip(String vn, VehicleDutyType vdt, DateTime schPlacementTimestamp,
      DateTime schDepartureTimestamp, Point placementLoc, Point destinationLocation) {
    this.vehicleNumber = vn;
    this.vehicleDutyType = vdt;
    this.schPlacementTimestamp = schPlacementTimestamp;
    this.schDepartureTimestamp = schDepartureTimestamp;
  }

  // Prefers the scheduled placement time and falls back to the scheduled departure time when
  // placement is null. The result is null only when both are null.
  @JsonIgnore
  public DateTime getSchPlacementOrSchDepartureTime() {
    if (schPlacementTimestamp != null) return schPlacementTimestamp;
    return schDepartureTimestamp;
  }

  @Override
  @JsonIgnore
  public JourneyType getJourneyType() {
    return JourneyType.NON_TRIP;
  }

  // Returns the database id, so the journey id is null before the entity is persisted.
  @Override
  @JsonIgnore
  public Long getJourneyId() {
    return getId();
  }

  // Sorts ascending by scheduled placement millis. Both elements must have a non-null scheduled
  // placement time.
  public static Comparator<NonTrip> getPlacementTimeComparator() {
    return new Comparator<NonTrip>() {

      public int compare(NonTrip t1, NonTrip t2) {
        return Long.compare(t1.getSchPlacementTimestamp().getMillis(), t2.getSchPlacementTimestamp()
            .getMillis());

      }
    };
  }

  @Override
  public String toString() {
    // An id of 42 yields "42(NT)"; an unsaved entity yields "null(NT)".
    return "" + id + "(NT)";
  }

  // This replaces the Lombok setter. The number can be set once, from null; any later call throws
  // PrimeException, even with the same value.
  public void setVehicleNumber(String vehicleNumber) throws PrimeException {
    if (this.vehicleNumber != null) {
      throw new PrimeException("Vehicle Number of Non-Trip cannot change.");
    }
    this.vehicleNumber = vehicleNumber;
  }
}
