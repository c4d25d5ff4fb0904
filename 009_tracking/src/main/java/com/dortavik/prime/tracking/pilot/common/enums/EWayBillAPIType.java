/*
 * Two e-way bill API calls: detail status and vehicle status.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum EWayBillAPIType {
  E_WAY_BILL_DETAIL_STATUS,
  VEHICLE_STATUS
}
