package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum PilotAppPayoutType {
  MONTHLY,
  HOURLY,
  RELAY
}
