/*
 * Lists seven payment modes as plain constants with no attached data.
 */
package com.dortavik.prime.dataportal.common.enums;

public enum PaymentMode {
  NEFT, RTGS, RELAINCE_CARD, CASH, BPCL, IOCL, HPCL;
}
