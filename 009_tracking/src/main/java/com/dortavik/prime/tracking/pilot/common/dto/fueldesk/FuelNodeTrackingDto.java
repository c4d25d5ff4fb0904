/*
 * Carries one fuel node's tracking state: the recommended refuel quantities and their source, what
 * the sensor and the pilot each detected, with timestamps and confirmation flags, and the fueling
 * status; Lombok generates the accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
public class FuelNodeTrackingDto {

  private Boolean isFullTankRequired;

  private Double recommendedQty;

  private Double recommendedBioDieselQty;

  private Integer recommendedSoltronQty;

  private Boolean isAirTopupRecommended;

  private FuelRecommendationSource fuelRecommendationSource;

  private DateTime recommendedTimestamp;

  private Double sensorDetectedQty;

  private DateTime sensorStartTimestamp;

  private DateTime sensorEndTimestamp;

  private Boolean isConfirmedBySensor;

  private Double pilotDetectedQty;

  private DateTime pilotDetectedTimestamp;

  private Boolean isConfirmedByPilot;

  private FuelingStatus fuelingStatus;

  /**
   * The no-arg and four-argument constructors leave this true; the all-args constructor takes it
   * from its argument.
   */
  private Boolean isFuelSensorWorking = true;

  private double fuelPrice;

  private String pin;

  /**
   * Sets only the recommendation fields; the other wrapper fields stay null and fuelPrice stays
   * 0.0.
   */
  public FuelNodeTrackingDto(
      Double recommendedQty,
      Integer recommendedSoltronQty,
      FuelRecommendationSource fuelRecommendationSource,
      Boolean isAirTopupRecommended) {
    this.recommendedQty = recommendedQty;
    this.recommendedSoltronQty = recommendedSoltronQty;
    this.fuelRecommendationSource = fuelRecommendationSource;
    this.isAirTopupRecommended = isAirTopupRecommended;
  }
}
