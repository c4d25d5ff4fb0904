/*
 * Four constants with no fields or methods; a value is only its name and ordinal.
 */
package com.dortavik.prime.tracking.common.enums.vehicle;

public enum ClientDocumentType {
  POD,
  INVOICE,
  LR,
  EWAY_BILL
}
