/*
 * Fixed set of two cash directions, money coming in or going out.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.cash;

public enum CashFlowType {
  INFLOW,
  OUTFLOW
}
