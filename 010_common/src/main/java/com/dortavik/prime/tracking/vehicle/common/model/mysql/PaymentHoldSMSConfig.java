/*
 * Maps payment_hold_sms_config rows, each pairing message text with a minute count. @Immutable
 * makes Hibernate ignore changes to loaded instances, even though Lombok setters exist.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Immutable;

/**
 * This class represents the payment hold SMS configuration.
 */
@Entity
@Immutable
@Table(name = "payment_hold_sms_config")
@Getter
@Setter
@ToString
public class PaymentHoldSMSConfig {

  /**
   * The id is not generated, so each row must already carry one.
   */
  @Id
  @Column(name = "id")
  private Integer id;

  @Column(name = "sms_time_minutes")
  private Integer minutes;

  @Column(name = "message")
  private String message;

}
