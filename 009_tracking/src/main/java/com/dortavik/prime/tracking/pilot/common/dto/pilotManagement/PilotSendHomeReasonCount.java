/*
 * Counts three send-home reasons as plain ints with handwritten accessors. The empty constructor
 * leaves every count at 0. The Lombok all-fields constructor takes them in declared order:
 * noEntryInUser, allocatedTillHubNull, allocatedHubParent.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class PilotSendHomeReasonCount {
  int noEntryInUser;
  int allocatedTillHubNull;
  int allocatedHubParent;

  public int getNoEntryInUser() {
    return noEntryInUser;
  }

  public int getAllocatedTillHubNull() {
    return allocatedTillHubNull;
  }

  public int getAllocatedHubParent() {
    return allocatedHubParent;
  }

  public void setNoEntryInUser(int noEntryInUser) {
    this.noEntryInUser = noEntryInUser;
  }

  public void setAllocatedTillHubNull(int allocatedTillHubNull) {
    this.allocatedTillHubNull = allocatedTillHubNull;
  }

  public void setAllocatedHubParent(int allocatedHubParent) {
    this.allocatedHubParent = allocatedHubParent;
  }
}
