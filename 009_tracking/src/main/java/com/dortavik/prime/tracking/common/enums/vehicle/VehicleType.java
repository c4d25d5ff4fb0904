/*
 * Seven vehicle type constants with no fields or methods of their own.
 */
package com.dortavik.prime.tracking.common.enums.vehicle;

public enum VehicleType {
  TYPE_22,
  TYPE_24,
  TYPE_32,
  TYPE_22_REEFER,
  TYPE_24_REEFER,
  TYPE_32_REEFER,
  TYPE_32_SINGLE_AXLE
}
