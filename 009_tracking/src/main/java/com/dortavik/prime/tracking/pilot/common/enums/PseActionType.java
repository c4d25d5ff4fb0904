package com.dortavik.prime.tracking.pilot.common.enums;

public enum PseActionType {
  ACTIVITY_START,
  ACTIVITY_END
}
