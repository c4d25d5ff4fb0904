/*
 * Wraps a list of leave responses in a single object with a plain getter and setter; the list
 * starts out null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

public class PilotAppLeaveWrapperDTO {
  private List<PilotAppLeaveResponseDTO> leaves;

  public List<PilotAppLeaveResponseDTO> getLeaves() {
    return leaves;
  }

  public void setLeaves(List<PilotAppLeaveResponseDTO> leaves) {
    this.leaves = leaves;
  }
}
