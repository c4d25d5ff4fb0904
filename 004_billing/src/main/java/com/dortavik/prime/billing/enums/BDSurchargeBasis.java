/*
 * Two-value set naming the basis for the BD surcharge: not applicable or percentage.
 */
package com.dortavik.prime.billing.enums;

public enum BDSurchargeBasis {
  NOT_APPLICABLE,
  PERCENTAGE
}
