package com.dortavik.prime.tracking.common.enums.vehicle;

public enum JourneyType {
  TRIP,
  NON_TRIP
}
