package com.dortavik.prime.tracking.pilot.common.enums;

public enum PilotManagementPermission {
  TEMP_PILOT_ALLOCATION,
  ALLOCATION,
  DE_ALLOCATION,
  TIMED_ALLOCATION
}
