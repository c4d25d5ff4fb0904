package com.dortavik.prime.tracking.pilot.common.enums;

public enum MeasuredEntityType {
  OVER_SPEEDING,
  VOLATILITY,
  VEHICLE_IDLING
}
