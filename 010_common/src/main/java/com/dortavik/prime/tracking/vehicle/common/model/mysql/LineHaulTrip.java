/*
 * Maps one line-haul trip row to a JPA entity and exposes it as a journey of type TRIP. Its
 * lifecycle timestamps (placed, departed, closed) also let it work out a status when none is
 * stored. Two static comparators sort trips by placement time or by status priority, and the
 * status comparator falls back to placement time on ties. JPA callbacks fill the created and
 * last-updated timestamps and default the active flag before each insert and update.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IJourney;

import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

/**
 * Equality and hash code use only id, so two unsaved trips, both with a null id, compare equal.
 */
@Entity
@Table(name = "line_haul_trip")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class LineHaulTrip implements IJourney {

  private static final long serialVersionUID = 2988243687777035575L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "placement_location")
  private GeoJsonPoint placementLocation;

  @Column(name = "destination_location")
  private GeoJsonPoint destinationLocation;

  @Column(name = "client_route_id")
  private Long clientRouteId;

  @Column(name = "actual_route_id")
  private Long actualRouteId;

  @Column(name = "indent_id")
  private Long indentId;

  @Column(name = "commodity_id")
  private Long commodityId;

  @Column(name = "vehicle_type")
  private String vehicleType;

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

  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp;

  @Column(nullable = false, name = "last_updated_timestamp")
  protected DateTime lastUpdatedTimestamp;

  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;

  @Column(name = "last_updated_by")
  protected String lastUpdatedBy;

  /**
   * Stored as the enum constant name, so renaming a TripStatus constant would leave existing rows
   * unreadable.
   */
  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private TripStatus tripStatus;

  /**
   * Picks the most advanced stage whose timestamp is set, checking in order closed, departure,
   * placed, then vehicle number. A trip with placedTimestamp and departureTimestamp set but no
   * closedTimestamp yields RUNNING, because departure is checked before placed.
   */
  @JsonIgnore
  private static TripStatus deriveTripStatus(LineHaulTrip lht) {
    if (lht.closedTimestamp != null) {
      return TripStatus.CLOSED;
    }
    if (lht.departureTimestamp != null) {
      return TripStatus.RUNNING;
    }
    if (lht.placedTimestamp != null) {
      return TripStatus.PLACED;
    }
    if (lht.vehicleNumber != null) {
      return TripStatus.PLANNED;
    }
    return TripStatus.UNPLANNED;
  }

  /**
   * Prefers the actual placed time and falls back to the scheduled placementTimestamp when the
   * trip has not been placed yet.
   */
  @JsonIgnore
  public DateTime getPlacedOrPlacementTime() {
    if (placedTimestamp != null) {
      return placedTimestamp;
    }
    return placementTimestamp;
  }

  /**
   * Sorts ascending by placement time in whole seconds, so 1,500 ms and 1,999 ms both become 1 and
   * compare equal. Both trips need a non-null placementTimestamp.
   */
  public static Comparator<LineHaulTrip> getPlacementTimeComparator() {
    return new Comparator<LineHaulTrip>() {
      @Override
      public int compare(LineHaulTrip t1, LineHaulTrip t2) {
        return (int) (t1.getPlacementTimestamp().getMillis() / 1000 - t2.getPlacementTimestamp()
            .getMillis() / 1000);
      }
    };
  }

  /**
   * Sorts by the status sort priority, lowest first, and breaks ties by placement second.
   */
  public static Comparator<LineHaulTrip> getTripStatusComparator() {
    return new Comparator<LineHaulTrip>() {
      @Override
      public int compare(LineHaulTrip o1, LineHaulTrip o2) {
        // A stored status wins; otherwise the status is derived from the timestamps, so rows saved
        // without a status still sort.
        TripStatus o1Status = o1.getTripStatus() != null ? o1.getTripStatus()
            : LineHaulTrip.deriveTripStatus(o1);
        TripStatus o2Status = o2.getTripStatus() != null ? o2.getTripStatus()
            : LineHaulTrip.deriveTripStatus(o2);
        int priorityDiff = o1Status.getSortPriority() - o2Status.getSortPriority();
        if (priorityDiff == 0) {
          return (int) (o1.getPlacementTimestamp().getMillis() / 1000 -
              o2.getPlacementTimestamp().getMillis() / 1000);
        }
        return priorityDiff;
      }
    };
  }

  @Override
  public String toString() {
    // Prints the id with a suffix, for example id 42 gives "42(LHT)".
    return this.id + "(LHT)";
  }

  @JsonIgnore
  public JourneyType getJourneyType() {
    return JourneyType.TRIP;
  }

  /**
   * Journey id is the row id, so it is null until the trip is persisted.
   */
  @JsonIgnore
  public Long getJourneyId() {
    return this.getId();
  }

  @PrePersist
  protected void onCreate() {
    // Created and last-updated times are set to the same instant on insert.
    lastUpdatedTimestamp = createdTimestamp = DateTime.now();
    // Defaults the active flag to true only when the caller left it unset, so an explicit false is
    // kept.
    isActive = null == isActive ? true : isActive;
  }

  @PreUpdate
  protected void onUpdate() {
    // Refreshes only the last-updated time, leaving createdTimestamp unchanged.
    lastUpdatedTimestamp = DateTime.now();
  }

}
