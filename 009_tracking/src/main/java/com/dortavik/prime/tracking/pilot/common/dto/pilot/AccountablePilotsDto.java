/*
 * Holds two pilot users, one for advance and one for closure, each paired with a duty id. Lombok
 * generates the getters and the setters are written out by hand. With no declared constructor, all
 * four fields start null until set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import lombok.Getter;

@Getter
public class AccountablePilotsDto {

  private UserDto advanceAccountablePilot;

  private UserDto closureAccountablePilot;

  /**
   * Kept apart from the UserDto above, so a duty id can be set with or without its pilot.
   */
  private Long advanceAccountablePilotDutyId;

  private Long closureAccountablePilotDutyId;

  public void setAdvanceAccountablePilot(final UserDto advanceAccountablePilot) {
    this.advanceAccountablePilot = advanceAccountablePilot;
  }

  public void setClosureAccountablePilot(final UserDto closureAccountablePilot) {
    this.closureAccountablePilot = closureAccountablePilot;
  }

  public void setAdvanceAccountablePilotDutyId(final Long advanceAccountablePilotDutyId) {
    this.advanceAccountablePilotDutyId = advanceAccountablePilotDutyId;
  }

  public void setClosureAccountablePilotDutyId(final Long closureAccountablePilotDutyId) {
    this.closureAccountablePilotDutyId = closureAccountablePilotDutyId;
  }
}
