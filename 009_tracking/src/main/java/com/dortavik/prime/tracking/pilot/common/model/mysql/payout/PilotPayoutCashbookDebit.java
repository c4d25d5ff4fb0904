/*
 * Maps one row of the pilot_payout_cashbook_debit table: an amount debited from a pilot in a
 * payout period, with the source transaction's id, type, creation time and acting user, plus the
 * section, vehicle, trip and sub-period it belongs to. Only getters, setters and toString are
 * generated, so rows are built with the implicit no-argument constructor and then filled through
 * setters.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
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
@Table(name = "pilot_payout_cashbook_debit")
@Getter
@Setter
@ToString
public class PilotPayoutCashbookDebit extends AbstractEntity {

  private static final long serialVersionUID = 1654060144749L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  /**
   * The field name differs from its column, period_id, so JPQL queries must refer to
   * pilotPayoutPeriodId.
   */
  @Column(name = "period_id")
  private Long pilotPayoutPeriodId;

  @Column(name = "debit_amount")
  private Double debitAmount;

  @Column(name = "transaction_id")
  private Long transactionId;

  @Column(name = "transaction_type")
  private String transactionType;

  @Column(name = "transaction_created_timestamp")
  private DateTime transactionCreatedAt;

  @Column(name = "transaction_done_by_user_id")
  private Long transactionDoneByUserId;

  @Column(name = "section_name")
  private String sectionName;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "remarks")
  private String remarks;

  /**
   * Persisted by constant name, so renaming a PilotPayoutSubPeriodType constant leaves stored
   * values that no longer match.
   */
  @Column(name = "sub_period_type")
  @Enumerated(EnumType.STRING)
  private PilotPayoutSubPeriodType subPeriodType;


}
