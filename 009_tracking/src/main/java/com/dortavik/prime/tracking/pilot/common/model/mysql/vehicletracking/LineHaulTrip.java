/*
 * Maps a line haul trip row (client, route, vehicle and lifecycle timestamps) and exposes it as a
 * journey of type TRIP identified by its own id. The stored tripStatus may be null, in which case
 * the comparators fall back to a status worked out from which timestamps are set. They sort by
 * that status's sort priority and break ties with a timestamp that differs per comparator version.
 * JPA callbacks fill the audit fields on insert and update, and the DTO constructor fills the trip
 * fields.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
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
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

/**
 * LineHaulTrip represents a line haul trip in prime system. <br> {@link LinehaulTripDto} is
 * captured in this <br> {@link TripStatus} is derived by checking timestamps
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "line_haul_trip")
public class LineHaulTrip implements IJourney {

  private static final long serialVersionUID = 2988243687777035575L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "client_id")
  private Integer clientId;

  @Column(name = "client_type")
  @Enumerated(EnumType.STRING)
  private ClientType clientType;

  @Column(name = "commodity_nature")
  @Enumerated(EnumType.STRING)
  private CommodityNature commodityNature;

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

  /**
   * Set by onCreate and onUpdate, so callers need not fill these non-null audit columns
   * themselves.
   */
  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp;

  @Column(nullable = false, name = "last_updated_timestamp")
  protected DateTime lastUpdatedTimestamp;

  /**
   * Defaults to true on first insert when left null, which keeps the non-null column satisfied.
   */
  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;

  @Column(name = "last_updated_by")
  protected String lastUpdatedBy;

  /**
   * May be null; every comparator below then uses deriveTripStatus instead, and the derived value
   * is not written back to this field.
   */
  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private TripStatus tripStatus;

  /**
   * Checks timestamps from the latest stage backwards and returns the first match, so a trip with
   * placed and departure set but no closed timestamp is RUNNING. Arrival and unloaded timestamps
   * play no part, and with none of the checked fields nor a vehicle number set the trip is
   * UNPLANNED.
   */
  @JsonIgnore
  private static TripStatus deriveTripStatus(LineHaulTrip lht) {
    if (lht.closedTimestamp != null) {
      return TripStatus.CLOSED;
    }
    else if (lht.departureTimestamp != null) {
      return TripStatus.RUNNING;
    }
    else if (lht.placedTimestamp != null) {
      return TripStatus.PLACED;
    }
    else if (lht.vehicleNumber != null) {
      return TripStatus.PLANNED;
    }
    else {
      return TripStatus.UNPLANNED;
    }
  }

  /**
   * Prefers the actual placed time and falls back to the scheduled placement time; returns null
   * when both are unset.
   */
  @JsonIgnore
  public DateTime getPlacedOrPlacementTime() {
    if (placedTimestamp != null) {
      return placedTimestamp;
    }
    else {
      return placementTimestamp;
    }
  }

  /**
   * Orders by placement time in whole seconds: the millisecond values are divided by 1000 before
   * subtracting, so trips placed at 10:00:00.100 and 10:00:00.900 compare as equal. A null
   * placement timestamp on either trip throws NullPointerException.
   */
  public static Comparator<LineHaulTrip> getPlacementTimeComparator() {
    return new Comparator<LineHaulTrip>() {
      @Override
      public int compare(LineHaulTrip t1, LineHaulTrip t2) {
        return (int) ((t1.getPlacementTimestamp().getMillis() / 1000) - (t2.getPlacementTimestamp()
            .getMillis() / 1000));
      }
    };
  }

  /**
   * Sorts lower sort priority first, then earlier placement time among trips of equal priority; a
   * null placement timestamp only matters, and throws, when the priorities tie.
   */
  public static Comparator<LineHaulTrip> getTripStatusComparator() {
    return new Comparator<LineHaulTrip>() {
      @Override
      public int compare(LineHaulTrip o1, LineHaulTrip o2) {
        TripStatus o1Status =
            o1.getTripStatus() != null ? o1.getTripStatus() : deriveTripStatus(o1);
        TripStatus o2Status =
            o2.getTripStatus() != null ? o2.getTripStatus() : deriveTripStatus(o2);
        int priorityDiff = o1Status.getSortPriority() - o2Status.getSortPriority();
        if (priorityDiff == 0) {
          return (int) ((o1.getPlacementTimestamp().getMillis() / 1000) - (o2
              .getPlacementTimestamp().getMillis() / 1000));
        }
        return priorityDiff;
      }
    };
  }

  /**
   * Same as getTripStatusComparator except when both trips are CLOSED, where the closed timestamp
   * decides instead of the placement timestamp.
   */
  public static Comparator<LineHaulTrip> getTripStatusComparator_V2() {
    return new Comparator<LineHaulTrip>() {
      @Override
      public int compare(LineHaulTrip o1, LineHaulTrip o2) {
        TripStatus o1Status =
            o1.getTripStatus() != null ? o1.getTripStatus() : deriveTripStatus(o1);
        TripStatus o2Status =
            o2.getTripStatus() != null ? o2.getTripStatus() : deriveTripStatus(o2);
        int priorityDiff = o1Status.getSortPriority() - o2Status.getSortPriority();
        if (priorityDiff == 0) {
          if (TripStatus.CLOSED.equals(o1Status) && TripStatus.CLOSED
              .equals(o2Status)) {
            // A CLOSED trip without a closed timestamp, possible when tripStatus is stored rather
            // than derived, sorts after one that has it; two such trips compare as equal.
            if (o1.getClosedTimestamp() == null) {
              return o2.getClosedTimestamp() == null ? 0 : 1;
            }
            else if (o2.getClosedTimestamp() == null) {
              return -1;
            }
            return (int) ((o1.getClosedTimestamp().getMillis() / 1000) - (o2.getClosedTimestamp()
                .getMillis() / 1000));
          }
          return (int) ((o1.getPlacementTimestamp().getMillis() / 1000) - (o2.getPlacementTimestamp()
              .getMillis() / 1000));
        }
        return priorityDiff;
      }
    };
  }

  /**
   * Works like V2, but ties between trips that are not both CLOSED use the placed timestamp
   * instead of the placement timestamp. A trip without a placed timestamp (planned or unplanned)
   * sorts after one that has it, as V2 does with the closed timestamp.
   */
  public static Comparator<LineHaulTrip> getTripStatusComparator_V3() {
    return new Comparator<LineHaulTrip>() {
      @Override
      public int compare(LineHaulTrip o1, LineHaulTrip o2) {
        TripStatus o1Status =
            o1.getTripStatus() != null ? o1.getTripStatus() : deriveTripStatus(o1);
        TripStatus o2Status =
            o2.getTripStatus() != null ? o2.getTripStatus() : deriveTripStatus(o2);
        int priorityDiff = o1Status.getSortPriority() - o2Status.getSortPriority();
        if (priorityDiff == 0) {
          if (TripStatus.CLOSED.equals(o1Status) && TripStatus.CLOSED
              .equals(o2Status)) {
            if (o1.getClosedTimestamp() == null) {
              return o2.getClosedTimestamp() == null ? 0 : 1;
            }
            else if (o2.getClosedTimestamp() == null) {
              return -1;
            }
            return (int) ((o1.getClosedTimestamp().getMillis() / 1000) - (o2.getClosedTimestamp()
                .getMillis() / 1000));
          }
          // As with the placement comparison in V2, this compares whole seconds, so placed times
          // within the same second tie.
          if (o1.getPlacedTimestamp() == null) {
            return o2.getPlacedTimestamp() == null ? 0 : 1;
          }
          else if (o2.getPlacedTimestamp() == null) {
            return -1;
          }
          return (int) ((o1.getPlacedTimestamp().getMillis() / 1000) - (o2.getPlacedTimestamp()
              .getMillis() / 1000));
        }
        return priorityDiff;
      }
    };
  }

  @Override
  public String toString() {
    return String.valueOf(id) + "(LHT)";
  }

  @Override
  @JsonIgnore
  public JourneyType getJourneyType() {
    return JourneyType.TRIP;
  }

  /**
   * Same value as getId, so an unsaved trip reports a null journey id.
   */
  @Override
  @JsonIgnore
  public Long getJourneyId() {
    return getId();
  }

  /**
   * Runs before the first insert: both audit timestamps get the same instant, and an isActive
   * value already set, including false, is kept.
   */
  @PrePersist
  protected void onCreate() {
    lastUpdatedTimestamp = createdTimestamp = DateTime.now();
    isActive = null == isActive ? true : isActive;
  }

  /**
   * Runs before each update is flushed, refreshing only lastUpdatedTimestamp; createdTimestamp
   * keeps its insert value.
   */
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
  }

  /**
   * A null DTO leaves every field null, as the no-arg constructor does. The id is taken from the
   * DTO, and actualRouteId comes from the DTO's route id. Client code, commodity fields,
   * locations, indent id, unloaded time, trip status and audit fields are not copied, so
   * tripStatus stays null and the comparators derive it.
   */
  public LineHaulTrip(LinehaulTripDto linehaulTripDto) {
    if (null == linehaulTripDto) {
      return;
    }
    this.id = linehaulTripDto.getId();
    this.tripCode = linehaulTripDto.getTripCode();
    this.clientId = linehaulTripDto.getClientId();
    this.clientType = linehaulTripDto.getClientType();
    this.clientRouteId = linehaulTripDto.getClientRouteId();
    this.actualRouteId = linehaulTripDto.getRouteId();
    this.vehicleType = linehaulTripDto.getVehicleType();
    this.turnAroundTime = linehaulTripDto.getTurnAroundTime();
    this.placementTimestamp = linehaulTripDto.getPlacementTimestamp();
    this.dispatchTimestamp = linehaulTripDto.getDispatchTimestamp();
    this.plannedTimestamp = linehaulTripDto.getPlannedTimestamp();
    this.placementAssuranceDispatchTimestamp = linehaulTripDto
        .getPlacementAssuranceDispatchTimestamp();
    this.placedTimestamp = linehaulTripDto.getPlacedTimestamp();
    this.departureTimestamp = linehaulTripDto.getDepartureTimestamp();
    this.arrivalTimestamp = linehaulTripDto.getArrivalTimestamp();
    this.closedTimestamp = linehaulTripDto.getClosedTimestamp();
    this.vehicleNumber = linehaulTripDto.getVehicleNumber();
  }
}
