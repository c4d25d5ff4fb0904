/*
 * Maps one row of the trip_tracking table to a JPA entity, keyed by vehicle number. Each row holds
 * a vehicle's blocking state, temperature readings, current trip and client, route pitstops, last
 * known location and running status. Lombok generates the getters, setters, both constructors and
 * a builder. The two section-name methods turn a previous and next pitstop code into one label,
 * either from this row's fields or from codes passed in.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleTripStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * The no-argument constructor is there for JPA, which needs one to instantiate entities. The
 * all-arguments constructor backs the builder, which needs a constructor taking every field.
 */
@Entity
@Table(name = "trip_tracking")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Builder
public class TripTracking extends AbstractEntity {

  private static final long serialVersionUID = 1524997112175524423L;
  /**
   * The vehicle number is the primary key, so the table holds at most one tracking row per
   * vehicle. Saving tracking for another trip of the same vehicle targets that same row.
   */
  @Id
  @Column(name = "vehicle_number")
  private String vehicleNumber;
  @Column(name = "vehicle_type")
  private String vehicleType;
  @Column(name = "vehicle_blocked_status")
  private String vehicleBlockedStatus;
  @Column(name = "vehicle_blocked_type")
  private String vehicleBlockedType;
  @Column(name = "vehicle_blocked_timestamp")
  private DateTime vehicleBlockedTimestamp;
  @Column(name = "vehicle_blocked_by")
  private String vehicleBlockedBy;
  @Column(name = "comment")
  private String comment;
  @Column(name = "distance_factor")
  private Double distanceFactor;
  @Column(name = "commodity_name")
  private String commodityName;
  @Column(name = "current_temperature")
  private Float currentTemperature;
  @Column(name = "actual_set_temperature")
  private Double actualSetTemperature;
  @Column(name = "ideal_set_temperature")
  private Integer idealSetTemperature;
  /**
   * STRING mapping stores the enum constant's name rather than its position. Renaming a constant
   * therefore breaks reading of rows already stored, while reordering constants does not.
   */
  @Column(name = "mode_of_temperature")
  @Enumerated(EnumType.STRING)
  private ModeOfOperation modeOfOperation;
  @Column(name = "tracer_timestamp")
  private DateTime tracerTimestamp;
  /**
   * Because this is a Boolean wrapper whose field name starts with "is", the Lombok accessors are
   * getIsEuroScanAlive and setIsEuroScanAlive. The column may also read back as null, not only
   * true or false.
   */
  @Column(name = "euro_scan_alive")
  private Boolean isEuroScanAlive;
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;
  @Column(name = "journey_id")
  private Long journeyId;
  @Column(name = "silo")
  @Enumerated(EnumType.STRING)
  private ClientBusinessType silo;
  @Column(name = "client_code")
  private String clientCode;
  @Column(name = "client_id")
  private Integer clientId;
  @Column(name = "trip_code")
  private String tripCode;
  @Column(name = "trip_verified")
  private Boolean tripVerified;
  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private TripStatus tripStatus;
  @Column(name = "planned_placement_time")
  private DateTime plannedPlacementTime;
  @Column(name = "actual_placement_time")
  private DateTime actualPlacementTime;
  @Column(name = "dispatch_time")
  private DateTime dispatchTime;
  @Column(name = "trip_verification_time")
  private DateTime tripVerificationTime;
  @Column(name = "trip_expected_end_time")
  private DateTime tripExpectedEndTime;
  @Column(name = "trip_end_time")
  private DateTime tripEndTime;
  @Column(name = "route_seq")
  private String routeSeq;
  @Column(name = "prev_pitstop")
  private String prevPitstop;
  @Column(name = "prev_pitstop_departure")
  private DateTime prevPitstopDeparture;
  @Column(name = "next_pitstop")
  private String nextPitstop;
  @Column(name = "next_pitstop_eta")
  private DateTime nextPitstopEta;
  @Column(name = "nearest_pitstop")
  private String nearestPitstop;
  @Column(name = "gps_status")
  private String gpsStatus;
  @Column(name = "location_latitude")
  private Double locationLatitude;
  @Column(name = "location_longitude")
  private Double locationLongitude;
  @Column(name = "location_string")
  private String locationString;
  @Column(name = "location_timestamp")
  private DateTime locationTimestamp;
  @Column(name = "running_status")
  @Enumerated(EnumType.STRING)
  private VehicleTripStatus runningStatus;
  @Column(name = "delay_millis")
  private Long delayMillis;
  @Column(name = "completion_percent")
  private Double completionPercent;

  /**
   * Builds the label from whichever pitstops are set. With prev "A" and next "B" it returns "A -
   * B", with only prev "A" it returns "A", and with both null it returns an empty string, never
   * null.
   */
  public String getSectionName() {
    StringBuilder sectionName = new StringBuilder();
    if (null != this.getPrevPitstop()) {
      sectionName.append(this.getPrevPitstop());
    }
    // The separator is added only when both ends exist, so a one-sided section has no dangling " -
    // ".
    if (null != this.getPrevPitstop() && null != this.getNextPitstop()) {
      sectionName.append(" - ");
    }
    if (null != this.getNextPitstop()) {
      sectionName.append(this.getNextPitstop());
    }
    return sectionName.toString();
  }

  /**
   * Applies the same joining rules to codes supplied by the caller. This gives the same label
   * format without needing an entity, for example "X" and null yield "X".
   */
  public static String getSectionName(String prevHubCode, String nextHubCode) {
    StringBuilder sectionName = new StringBuilder();
    if (null != prevHubCode) {
      sectionName.append(prevHubCode);
    }
    if (null != prevHubCode && null != nextHubCode) {
      sectionName.append(" - ");
    }
    if (null != nextHubCode) {
      sectionName.append(nextHubCode);
    }
    return sectionName.toString();
  }
}
