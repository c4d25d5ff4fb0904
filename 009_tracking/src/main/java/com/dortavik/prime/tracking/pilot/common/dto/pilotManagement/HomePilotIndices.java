/*
 * Holds two nullable Integer indices, one for rest and one for on-duty, each with handwritten
 * accessors. Either stays null until it is set, so callers must check for null before unboxing.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

public class HomePilotIndices {
  private Integer homeRestPilotIndex;
  private Integer homeOnDutyPilotIndex;

  public Integer getHomeRestPilotIndex() {
    return homeRestPilotIndex;
  }

  public Integer getHomeOnDutyPilotIndex() {
    return homeOnDutyPilotIndex;
  }

  public void setHomeRestPilotIndex(Integer homeRestPilotIndex) {
    this.homeRestPilotIndex = homeRestPilotIndex;
  }

  public void setHomeOnDutyPilotIndex(Integer homeOnDutyPilotIndex) {
    this.homeOnDutyPilotIndex = homeOnDutyPilotIndex;
  }
}
