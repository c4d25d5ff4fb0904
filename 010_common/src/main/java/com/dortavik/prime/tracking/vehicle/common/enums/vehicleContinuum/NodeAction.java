/*
 * Six kinds of action applied to a node, with no extra data.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.vehicleContinuum;

public enum NodeAction {

  ADD,
  REMOVE,
  REPLACE,
  VEHICLE_IN,
  DEPART,
  UNLOADING_FAILED;
}
