/*
 * Placeholder type with no state; toString returns a fixed string.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

public class PilotHandoverDetails {
  @Override
  public String toString() {
    return "PilotHandoverDetails()";
  }

}
