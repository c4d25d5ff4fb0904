/*
 * Three POD requirement levels: mandatory, non-mandatory, or not required.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum PilotAppPodType {
  POD_MANDATORY,

  POD_NON_MANDATORY,

  POD_NOT_REQUIRED
}
