/*
 * JPA entity for the pilot_income_log table, recording a credit for a pilot and duty along with
 * its reason, end time and remarks. Lombok adds accessors, and the implicit no-argument
 * constructor is the only one.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.income;

import com.dortavik.prime.tracking.pilot.common.enums.IncomeReason;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@Table(name = "pilot_income_log")
public class PilotIncomeLog extends AbstractEntity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "duty_id")
  private Long dutyId;

  @Column(name = "credit")
  private Integer credit;

  @Column(name = "end_time")
  private DateTime endTimestamp;

  @Enumerated(EnumType.STRING)
  private IncomeReason reason;

  private String remarks;
}
