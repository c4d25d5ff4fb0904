package com.dortavik.prime.tracking.pilot.common.enums;

public enum UserRole {
  PILOT,
  PSE,
  OTHERS
}
