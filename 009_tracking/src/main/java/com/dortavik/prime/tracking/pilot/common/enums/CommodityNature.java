/*
 * Marks a commodity as either product-sensitive or time-sensitive.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum CommodityNature {
  PRODUCT_SENSITIVE,
  TIME_SENSITIVE
}
