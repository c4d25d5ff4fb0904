package com.dortavik.prime.tracking.pilot.common.enums.payout;

/**
 * State of a security wallet transaction. A duty's security deduction is CREDITED to the wallet
 * and REFUNDED when it is reversed; a manual debit waits as PENDING until it is APPROVED or
 * REJECTED.
 */
public enum SecurityTransactionStatus {
  CREDITED,
  REFUNDED,
  PENDING,
  APPROVED,
  REJECTED
}
