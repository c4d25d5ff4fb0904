package com.dortavik.prime.tracking.pilot.common.enums.continuum;

// TODO : Deprecate this and use PilotContinuum:role:PilotRole instead for all new development.
public enum ExtendedPilotRole {
  /**
   * Declaration order fixes each ordinal; adding at the end keeps existing ordinals.
   */
  PRIMARY,
  DOUBLE_DRIVER,
  DRY_RUN,
  DRY_RUN_WO_V
}
