/*
 * Lists the two freight change criteria, with no attached data.
 */
package com.dortavik.prime.billing.enums.FSC;

public enum BasicFreightChangeCriteria {
 FLAT_RATE_PERCENT, RATE_PERCENT_SLABS
}
