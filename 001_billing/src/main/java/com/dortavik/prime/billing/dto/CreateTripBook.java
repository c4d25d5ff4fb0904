/*
 * Describes a trip to be booked: its identifiers, status, timestamps, routes, vehicle, freight
 * charge, and the cities and warehouses it touches. Lombok supplies accessors, toString, a builder
 * and both no-argument and all-argument constructors.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateTripBook extends BaseMessage {

  private Long journeyId;
  private Long planningId;
  private String tripCode;
  private String tripClientCode;
  private String tripStatus;
  private Long departureTimestamp;
  private Long arrivalTimestamp;
  private String clientRoute;
  private String dortavikRoute;
  private String vehicleNumber;
  private String vehicleType;
  private String contractRouteCode;
  private String originPitStop;
  private String destinationPitStop;
  private BigDecimal freightCharges;
  /**
   * Builder.Default keeps this empty map when the builder leaves it unset, where the builder would
   * otherwise store null. LinkedHashMap keeps warehouse ids in insertion order.
   */
  @Builder.Default
  private Map<Long, String> cwhIdToName = new LinkedHashMap<>(0);
  private String clientType;
  private String tripType;
  private Long placementTime;

  /**
   * Each list below likewise starts empty when built through the builder, so readers get an empty
   * list rather than null unless null is set explicitly.
   */
  @Builder.Default
  private List<String> cityCodes = new ArrayList<>(0);
  @Builder.Default
  private List<String> cwhCodes = new ArrayList<>(0);
  @Builder.Default
  private List<String> loadingCwhCodes = new ArrayList<>(0);
  @Builder.Default
  private List<String> unloadingCwhCodes = new ArrayList<>(0);
  @Builder.Default
  private List<String> touchpointCwhCodes = new ArrayList<>(0);

}
