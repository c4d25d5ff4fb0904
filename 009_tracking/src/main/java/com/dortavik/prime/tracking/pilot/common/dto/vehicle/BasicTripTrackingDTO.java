/*
 * Serializable bean holding one vehicle trip's tracking snapshot: journey, vehicle, location,
 * pilots, status flags and timestamps. It can be filled through the Lombok builder, the all-args
 * constructor, or the no-arg constructor plus setters, and the placed and closed variants extend
 * it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.NodeTimestampDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActionsProfileDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ChangeoverType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.NodeTrackingOverrideType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class BasicTripTrackingDTO implements Serializable {

  private Long vehicleNodeTrackingId;
  private Long journeyId;
  private JourneyType journeyType;
  private String vehicleNumber;
  private String vehicleType;
  private String displayVehicleType;
  private String commodityNature;
  private NodeTimestampDto arrivalTimestamp;
  private String delayStatus;
  private String currentLocation;
  private String currentLocationTimestamp;
  private List<PilotActionsProfileDto> currentPilots;
  private List<PilotActionsProfileDto> nextPilots;
  private String nextRoute;
  private String currentStatus;
  private Boolean isActionable;
  private Long departureTimestamp;
  private Long dispatchTimestamp;
  private Long expectedDepartureTimestamp;
  /**
   * Keyed by override type, so each type holds at most one DateTime, and a second put for the same
   * type replaces the first.
   */
  private Map<NodeTrackingOverrideType, DateTime> nodeTrackingOverrideTypeMap;
  private ChangeoverType changeoverType;
  private Boolean isTripVerified;
  /**
   * The no-arg constructor runs these initializers, so instances made there, including both
   * subclasses, start with both filters TRUE; the all-args constructor takes whatever value is
   * passed.
   */
  private Boolean forTripAdvanceFilter = Boolean.TRUE;
  private Boolean forTripClosureFilter = Boolean.TRUE;
  /**
   * Primitive, so it defaults to false and is never null; Lombok names its accessors
   * isAboutToVanish and setAboutToVanish, unlike the getIs forms of the Boolean fields.
   */
  private boolean isAboutToVanish;
  private Long timeToLiveInMilliseconds;
  private String tripCode;
  private Boolean isMissed;
  private String source;
  private Long tripAdvanceId;
  private Boolean isBabyCareClient;

  public BasicTripTrackingDTO() {
  }
}
