package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

/** Direction of a security wallet transaction: CREDIT adds to the balance, DEBIT takes from it. */
public enum SecurityTransactionType {
  CREDIT,
  DEBIT
}
