/*
 * Persists one trip as a row of table failed_trip_book. Each row holds the trip's journey and
 * planning ids, the old and new client codes, its route, vehicle and warehouse codes, timing
 * values and freight charges, plus a status. Lombok generates the accessors, a builder and both
 * constructors. The row also takes whatever mapping the inherited base entity declares.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "failed_trip_book")
public class FailedTripBook extends BaseAuditableEntity {

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "planning_id")
  private Long planningId;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "old_client_code")
  private String oldClientCode;

  @Column(name = "new_client_code")
  private String newClientCode;

  @Column(name = "service_type")
  private String serviceType;

  @Column(name = "freight_Type")
  private String freightType;

  @Column(name = "trip_status")
  private String tripStatus;

  @Column(name = "trip_type")
  private String tripType;

  @Column(name = "departure_timestamp")
  private Long departureTimestamp;

  @Column(name = "arrival_timestamp")
  private Long arrivalTimestamp;

  @Column(name = "placement_time")
  private Long placementTime;

  @Column(name = "origin_pit_stop")
  private String originPitStop;

  @Column(name = "destination_pit_stop")
  private String destinationPitStop;

  @Column(name = "client_route")
  private String clientRoute;

  @Column(name = "dortavik_route")
  private String dortavikRoute;

  @Column(name = "city_codes")
  private String cityCodes;

  @Column(name = "cwh_codes")
  private String cwhCodes;

  @Column(name = "cwh_ids")
  private String cwhIds;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "contract_route_code")
  private String contractRouteCode;

  /**
   * Kept as BigDecimal so charges hold exact decimal values instead of picking up binary
   * floating-point rounding.
   */
  @Column(name = "freight_charges")
  private BigDecimal freightCharges;

  /**
   * Builder.Default keeps CREATED as the starting value for objects made with the builder; without
   * it, a builder call that never sets status would leave the field null. The value is stored as
   * the constant's name, so renaming a constant breaks reads of existing rows, while reordering
   * constants does not.
   */
  @Builder.Default
  @Enumerated(EnumType.STRING)
  @Column(name = "status")
  private FailedTripBookStatus status = FailedTripBookStatus.CREATED;

  public enum FailedTripBookStatus {
    CREATED,
    COMPLETED,
    DISCARDED
  }
}
