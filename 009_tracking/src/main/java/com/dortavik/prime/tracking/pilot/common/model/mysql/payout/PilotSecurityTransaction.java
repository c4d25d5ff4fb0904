/*
 * JPA entity for a pilot's security-deposit ledger entry, where each row records an amount, the
 * resulting closing balance, the credit or debit type, the debit reason and actor, the approval
 * status and an image URL. Hibernate Envers audits the entity, so changes are also kept as
 * revisions. The static factory builds a new entry from the balance before the transaction,
 * computes the closing balance, and leaves id and approvedBy unset.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityDebitReason;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityTransactionType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

/**
 * The unique constraint on transaction_number makes the database reject a second row that reuses
 * the same number, so callers must supply distinct numbers.
 */
@Entity
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Table(name = "pilot_security_transaction",
        uniqueConstraints = @UniqueConstraint(columnNames = {"transaction_number"}))
@Audited
public class PilotSecurityTransaction extends AbstractEntity {
  private static final long serialVersionUID = 1654060144759L;

  @Id
  @Setter
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "amount")
  private Double amount;

  // Balance after this transaction. newInstance derives it from the prior balance, so entries form
  // a running ledger only if callers pass the latest closing balance as currentBalance.
  @Column(name = "closing_balance")
  private Double closingBalance;

  @Column(name = "duty_id")
  private Long dutyId;

  @Column(name = "debit_reason")
  @Enumerated(EnumType.STRING)
  private SecurityDebitReason debitReason;

  @Column(name = "transaction_type")
  @Enumerated(EnumType.STRING)
  private SecurityTransactionType transactionType;

  @Column(name = "debit_comment")
  private String debitComment;

  @Column(name = "debit_by")
  private Long debitBy;

  @Column(name = "transaction_number")
  private String transactionNumber;

  @Setter
  @Column(name = "approved_by")
  private Long approvedBy;

  // Stored by constant name, and may be changed after creation together with approvedBy.
  @Setter
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private SecurityTransactionStatus status;

  @Column(name = "url")
  private String imageUrl;

  // Builds an unsaved transaction whose id and approvedBy stay null. Both currentBalance and
  // amount must be non-null, because they are unboxed in arithmetic and a null value throws
  // NullPointerException.
  public static PilotSecurityTransaction newInstance(Long pilotId, Long dutyId, Double amount,
      Double currentBalance,
      String transactionNumber,
      SecurityTransactionStatus status,
      SecurityTransactionType transactionType,
      String debitComment,
      SecurityDebitReason debitReason,
      Long debitBy, String imageUrl) {

    // Only CREDIT adds the amount, and every other type, including a null type, subtracts it: with
    // a current balance of 500 and an amount of 200, CREDIT gives 700 and DEBIT gives 300. No
    // check stops the result from going negative.
    PilotSecurityTransaction pilotSecurityTransaction = PilotSecurityTransaction
        .builder()
        .pilotId(pilotId)
        .dutyId(dutyId)
        .closingBalance(transactionType == SecurityTransactionType.CREDIT ?
            currentBalance + amount : currentBalance - amount)
        .status(status)
        .amount(amount)
        .transactionNumber(transactionNumber)
        .debitReason(debitReason)
        .debitComment(debitComment)
        .debitBy(debitBy)
        .transactionType(transactionType)
        .imageUrl(imageUrl)
        .build();

    return pilotSecurityTransaction;
  }
}
