/*
 * Wraps one nullable Integer index with handwritten accessors; it stays null until the setter
 * runs.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

public class AwayPilotIndices {
  private Integer awayOnDutyPilotIndex;

  public Integer getAwayOnDutyPilotIndex() {
    return awayOnDutyPilotIndex;
  }

  public void setAwayOnDutyPilotIndex(Integer awayOnDutyPilotIndex) {
    this.awayOnDutyPilotIndex = awayOnDutyPilotIndex;
  }
}
