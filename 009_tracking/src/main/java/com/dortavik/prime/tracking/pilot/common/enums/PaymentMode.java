package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * Same values as the data portal's PaymentMode; valueOf() and name() use these exact spellings.
 */
public enum PaymentMode {
  NEFT, RTGS, RELAINCE_CARD, CASH, BPCL, IOCL, HPCL;
}
