/*
 * Holds a serializable snapshot of one vehicle: its identity and type, its current and previous
 * node, its availability records, the active journey with route, hub and pitstop maps, placement
 * and ETA timestamps, progress figures, and telemetry such as position, speed, fuel and
 * temperature. Lombok generates the getters, setters, builder, toString and both constructors, so
 * an instance can be built in one step or filled field by field. The type is kept twice, as raw
 * text in vehicleTypeString and as the VehicleType enum. Only the String overload of
 * setVehicleType sets both. The builder and the all-args constructor assign fields directly and
 * bypass it.
 */
package com.dortavik.prime.tracking.vehicle.common.model.redis;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.ClientWarehouseDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.JourneyIdTypeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevNextHubDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevNextPitstopRouteDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleAvailabilityDto;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Cached information about a vehicle.
 */

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class VehicleInfo implements Serializable {

  /**
   * A fixed serialVersionUID lets serialized copies still deserialize after recompilation, as long
   * as the fields stay compatible.
   */
  private static final long serialVersionUID = 9055580022430984244L;

  private String vehicleNumber;

  private String vehicleTypeString;

  private NodeType currentNodeType;

  private Long currentNodeId;

  private VehicleAvailabilityDto runningOrPlacedAvailability;

  private VehicleAvailabilityDto runningAvailability;

  private VehicleAvailabilityDto finalAvailability;

  private JourneyType journeyType;
  private Long journeyId;
  private String clientCode;
  private Integer clientId;
  private String dortavikRoute;
  private String clientRoute;
  private String tripCode;
  private Map<Long, List<ClientWarehouseDto>> pitstopToCwhDetailMap;
  private Map<String, PrevNextHubDto> prevNextHubDetail;
  private Map<String, Map<Integer, PrevNextPitstopRouteDTO>> prevNextHubRouteDetail;
  private DateTime tripStartTime;
  private CommodityNature commodityNature;
  private Boolean isTripValidated;
  private Map<Long, List<VehicleRequestType>> hubToActiveVehicleRequestsMap;
  private Long originCwhResponsiblePitstopId;
  private Long destinationCwhResponsiblePitstopId;
  private DateTime originWarehouseEta;
  private Double placementLatitude;
  private Double placementLongitude;
  private DateTime placementTimestamp;
  private DateTime placedTimestamp;
  private DateTime criticalDepartureTimestamp;
  private Double distanceToBeCovered;
  private Double distanceTravelledSinceTripStart;
  private DateTime finalDestinationEta;
  private Float tripDelayTimeSoFarInMinutes;
  private Integer tripCompletionPercentage;
  private Set<JourneyIdTypeDto> nextJourney;
  private Set<JourneyIdTypeDto> closedJourney;
  private NodeType previousNodeType;
  private Long previousNodeId;
  private Integer previousNodeSequence;
  private String vehicleDisplayTypeString;
  private Float minimumTemperature;
  private Float maximumTemperature;

  // Last GPS fix of the vehicle.
  private Double latitude;
  private Double longitude;
  private String lastKnownLocationString;
  private Float lastKnownSpeed;
  private Float lastKnownFuelValue;
  private DateTime lastGpsDataReceivedTime;
  // Set when the vehicle's speed drops to a halt; cleared when it moves again.
  private DateTime stoppedSince;
  private Float temperature;
  private Boolean isTempOutOfRange;
  private DateTime lastTemperatureDataReceivedTime;
  private Long vehiclePlanningId;
  private VehicleType vehicleType;

  /**
   * Sets only the enum and leaves vehicleTypeString as it was, so after this call the text and the
   * enum can name different types.
   */
  public void setVehicleType(VehicleType vehicleType) {
    this.vehicleType = vehicleType;
  }

  /**
   * From the vehicle master's type name: kept as text, and as the enum when it names one.
   */
  public void setVehicleType(String vehicleType) {
    this.vehicleTypeString = vehicleType;
    // Clearing first means a name that matches no constant leaves the enum null rather than
    // keeping an earlier value. A null name also ends with a null enum, because equals(null) is
    // false.
    this.vehicleType = null;
    for (VehicleType type : VehicleType.values()) {
      // The match is exact and case-sensitive against the constant's declared name. Constant names
      // are unique, so at most one iteration assigns, even though the loop does not break.
      if (type.name().equals(vehicleType)) {
        this.vehicleType = type;
      }
    }
  }
}
