/*
 * Defines five action kinds, whose ordinal() values follow this declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum PilotAppActionType {
  DUTY_START,
  DUTY_ACCEPT,
  ACTIVITY_START,
  ACTIVITY_END,
  DUTY_END
  ;

}
