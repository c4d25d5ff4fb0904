/*
 * Maps pilot_payout rows: one pilot's total amount for a period id, its start and end as Joda
 * DateTime values, the payout type, and a payslip url. It has no builder or declared constructor,
 * so rows are created with the implicit no-args constructor and filled through setters.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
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
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_payout")
@Getter
@Setter
@ToString
public class PilotPayout extends AbstractEntity {

  private static final long serialVersionUID = 1654060144745L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "pilot_id") private Long pilotId;
  /**
   * The field pilotPayoutPeriodId maps to the period_id column.
   */
  @Column(name = "period_id") private Long pilotPayoutPeriodId;
  @Column(name = "total_amount") private Double totalAmount;
  @Column(name = "start_timestamp") private DateTime startTimestamp;
  @Column(name = "end_timestamp") private DateTime endTimestamp;
  /**
   * Stored by constant name, so renaming a PilotPayoutType constant breaks rows already written.
   */
  @Column(name = "payout_type") @Enumerated(EnumType.STRING) private PilotPayoutType pilotPayoutType;
  @Column(name = "payslip_url") private String paySlipUrl;
}
