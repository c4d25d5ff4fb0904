/*
 * Records one SMS for a journey: its type, recipient, body and response body, keyed to journey,
 * cwh and client ids. Lombok supplies the builder, constructors and accessors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.SmsType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@Entity
@Table(name = "sms_log")
@NoArgsConstructor
@AllArgsConstructor
public class SmsLog extends AbstractEntity {

  /**
   * IDENTITY means the database assigns id on insert, so it stays null until the row is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Persisted as the SmsType constant name, not its ordinal.
   */
  @Column(name = "sms_type")
  @Enumerated(EnumType.STRING)
  private SmsType type;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "cwh_id")
  private Long cwhId;

  @Column(name = "client_id")
  private Integer clientId;

  @Column(name = "sms_to")
  private String to;

  @Column(name = "sms_body")
  private String smsBody;

  @Column(name = "response_body")
  private String responseBody;

}
