/*
 * Names internal event payload kinds, of which FSC_RECALCULATION is the only one.
 */
package com.dortavik.prime.billing.enums;

public enum InternalEventPayload {
  FSC_RECALCULATION
}
