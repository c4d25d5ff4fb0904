/*
 * Holds a vehicle's latest tracking readings together with its current journey, trip, route and
 * hub details as a mutable value object. Lombok generates the accessors, toString, a no-argument
 * constructor, an all-field constructor and a builder. The hand-written constructor builds a
 * partial instance from a VehicleInfoTinyDto. It turns that object's string journey and commodity
 * fields into enums and leaves every other field null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.ClientWarehouseDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.JourneyIdTypeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevNextHubDto;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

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

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VehicleInfoDTO {

  private static final long serialVersionUID = 9055580653970984244L;

  private String vehicleNumber;
  private String vehicleType;
  private String lastKnownLocationString;
  private Float lastKnownSpeed;
  private Float lastKnownFuelValue;
  private DateTime lastGpsDataReceivedTime;
  private Float temperature;
  private Boolean isTempOutOfRange;
  private DateTime lastTemperatureDataReceivedTime;
  private Double latitude;
  private Double longitude;
  private JourneyType journeyType;
  private Long journeyId;
  private String clientCode;
  private String dortavikRoute;
  private String clientRoute;
  private String tripCode;
  private Map<String, List<ClientWarehouseDto>> cwhDetail;
  private Map<String, PrevNextHubDto> prevNextHubDetail;
  private Map<String, Float> hubToFillingMap;
  private DateTime tripStartTime;
  private CommodityNature commodityNature;
  private Boolean isTripValidated;
  private Map<String, Boolean> hubWiseEscalationMap;
  private Float minimumTemperature;
  private Float maximumTemperature;
  private Double distanceToBeCovered;
  private Double distanceTravelledSinceTripStart;
  private DateTime finalDestinationEta;
  private Float tripDelayTimeSoFarInMinutes;
  private Set<JourneyIdTypeDto> nextJourney;
  private Set<JourneyIdTypeDto> closedJourney;

  /**
   * Requires obj's journey id to be non-null, since longValue is called on it without a check.
   * Only the journey id, vehicle number, vehicle type, journey type, commodity nature and client
   * code are copied.
   */
  public VehicleInfoDTO(VehicleInfoTinyDto obj) {
    this.setJourneyId(obj.getJourneyId().longValue());
    this.setVehicleNumber(obj.getVehicleNumber());
    String vType = obj.getVehicleType();
    if (null != vType) {
      try {
        this.setVehicleType(vType);
      } catch (IllegalArgumentException e) {
        // vehicle type is left unset
      }
    }
    String jType = obj.getJourneyType();
    // Matching is exact and case-sensitive: only a string equal to TRIP's name gives TRIP, and any
    // other non-null value, such as "trip", falls back to NON_TRIP.
    if (null != jType) {
      this.setJourneyType(
          jType.equals(JourneyType.TRIP.name()) ? JourneyType.TRIP : JourneyType.NON_TRIP);
    }
    String nature = obj.getCommodityNature();
    // Unlike journey type, an unrecognized nature has no fallback, so a value matching neither
    // name leaves commodityNature null.
    if (null != nature) {
      if (nature.equals(CommodityNature.PRODUCT_SENSITIVE.name())) {
        this.setCommodityNature(CommodityNature.PRODUCT_SENSITIVE);
      } else if (nature.equals(CommodityNature.TIME_SENSITIVE.name())) {
        this.setCommodityNature(CommodityNature.TIME_SENSITIVE);
      }
    }
    this.setClientCode(obj.getClientCode());
  }
}
