/*
 * Carries update fields for a trip and hub, with handwritten getters and setters, the implicit
 * no-argument constructor and a Lombok toString over all five fields. Every field starts null
 * until its setter runs.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import java.util.Map;

import lombok.ToString;

@ToString
public class PilotUpdateOpcDTO {
  private Long lineHaulTripId;
  private String hubCode;
  private Long vehicleNodeTrackingId;
  private Map<Integer, String> pilotDutyRole;
  private Integer hsEmpId;


  public Long getLineHaulTripId() {
    return lineHaulTripId;
  }

  public String getHubCode() {
    return hubCode;
  }

  public Long getVehicleNodeTrackingId() {
    return vehicleNodeTrackingId;
  }

  public Map<Integer, String> getPilotDutyRole() {
    return pilotDutyRole;
  }

  public Integer getHsEmpId() {
    return hsEmpId;
  }

  public void setLineHaulTripId(Long lineHaulTripId) {
    this.lineHaulTripId = lineHaulTripId;
  }

  public void setHubCode(String hubCode) {
    this.hubCode = hubCode;
  }

  public void setVehicleNodeTrackingId(Long vehicleNodeTrackingId) {
    this.vehicleNodeTrackingId = vehicleNodeTrackingId;
  }

  /**
   * The map is stored by reference, so later changes made by the caller show through
   * getPilotDutyRole and toString.
   */
  public void setPilotDutyRole(Map<Integer, String> pilotDutyRole) {
    this.pilotDutyRole = pilotDutyRole;
  }

  public void setHsEmpId(Integer hsEmpId) {
    this.hsEmpId = hsEmpId;
  }
}
