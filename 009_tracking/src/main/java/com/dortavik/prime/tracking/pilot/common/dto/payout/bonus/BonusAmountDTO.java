/*
 * Holds one bonus payout line (amount, display name, status, pilot role and a comment) for
 * display. The comment is not stored as given: the constructor passes it through setComments,
 * which looks it up as a PilotBonusPayoutHoldReason constant name and keeps that reason's
 * description instead.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public final class BonusAmountDTO {
  private Integer payoutAmount;
  private String displayName;
  private PilotPayoutStatus status;
  private String comments;
  private PilotRole pilotRole;

  // Stores the hold reason's description; unknown or empty reasons leave an empty comment
  public void setComments(final String comments) {
    // The field is cleared first, so a null, empty or unrecognised name leaves an empty comment
    // rather than an earlier value.
    this.comments = "";
    try {
      // Enum.valueOf throws NullPointerException on null, which the catch below would not handle,
      // so null and empty input return here.
      if (comments == null || comments.isEmpty()) return;
      this.comments =
          PilotBonusPayoutHoldReason.valueOf(comments).getReasonDescription();
    } catch (final IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  public BonusAmountDTO(final Integer payoutAmount, final String displayName,
      final PilotPayoutStatus status, final String comments, final PilotRole pilotRole) {
    // Routing the constructor argument through the setter applies the same name-to-description
    // lookup as later setter calls.
    this.setComments(comments);
    this.payoutAmount = payoutAmount;
    this.displayName = displayName;
    this.status = status;
    this.pilotRole = pilotRole;
  }
}
