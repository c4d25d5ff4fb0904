/*
 * JPA entity for payment_hold_sms_tracker that ties a line-haul trip id to a payment hold SMS
 * config id. Both are plain id columns, not mapped relationships. Each row also records an SMS
 * status and an active flag.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.SMSStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "payment_hold_sms_tracker")
@Getter
@Setter
@ToString
public class PaymentHoldSMSTracker {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "line_haul_trip_id")
  private Long lineHaulTripId;

  @Column(name = "payment_hold_sms_config_id")
  private Integer paymentHoldSmsConfigId;

  /**
   * Stored as the constant's name, so renaming an SMSStatus constant stops existing rows from
   * loading.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private SMSStatus status;

  @Column(name = "is_active")
  private Boolean isActive;
}
