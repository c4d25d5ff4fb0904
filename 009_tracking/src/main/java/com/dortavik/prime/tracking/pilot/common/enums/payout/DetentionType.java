/*
 * Detention kinds WFL, LOADING, UNLOADING and TOUCHING as bare constants.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum DetentionType {
  WFL,
  LOADING,
  UNLOADING,
  TOUCHING
}
