/*
 * Maps one row of vyom_trip_info, linking a line-haul trip id to an advance-payment time and a
 * hold status, with a version column for optimistic locking. Lombok supplies the accessors, a
 * builder and both constructors, and isOnHold is the one value derived from the fields.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.VehicleHoldStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "vyom_trip_info")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VyomTripInfo extends AbstractEntity {

  private static final long serialVersionUID = 2943245774535575L;

  /**
   * Left null until insert, when the database's identity column assigns it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "line_haul_trip_id")
  private Long lineHaulTripId;

  @Column(name = "advance_payment_timestamp")
  private DateTime advancePaymentTimestamp;

  /**
   * JPA increments this on each update and rejects a write whose version is stale; the Lombok
   * builder leaves it null unless one is given.
   */
  @Version
  @Column(nullable = false, name = "record_version_number")
  private Integer recordVersionNumber;

  /**
   * Stored as the constant's name, so renaming a VehicleHoldStatus constant breaks reading rows
   * written with the old name.
   */
  @Column(name = "vehicle_hold_status")
  @Enumerated(EnumType.STRING)
  private VehicleHoldStatus vehicleHoldStatus;

  /**
   * True only for ON_HOLD; a null status reads as not on hold.
   */
  public boolean isOnHold() {
    return null != vehicleHoldStatus && VehicleHoldStatus.ON_HOLD == vehicleHoldStatus;
  }
}
