/*
 * Describes one bonus payout amount shown to a pilot, with its status, role, incentive breakdown
 * and a comment. The one-argument comment setter turns a hold-reason enum name into readable text,
 * and the five-argument constructor routes its comment through that setter. The Lombok builder and
 * all-args constructor assign the comment field directly, so text passed that way is stored
 * unconverted.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class PilotAppBonusAmountDTO {
  private Integer payoutAmount;
  private String displayName;
  private PilotPayoutStatus status;
  private String comments;
  private PilotRole pilotRole;
  private List<RelayIncentiveDetailDto> incentives;

  // Resolves a hold reason name to its description; empty or unknown names leave an empty comment.
  public void setComments(String comments) {
    this.comments = "";

    try {
      if (comments != null && !comments.isEmpty()) {
        this.comments = PilotBonusPayoutHoldReason
            .valueOf(comments)
            .getReasonDescription();
      }
    } catch (IllegalArgumentException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stores the text exactly as given, with no hold-reason lookup; the language argument is not
   * used.
   */
  public void setComments(String comments, String language) {
    this.comments = comments;
  }

  /**
   * Going through setComments means a name such as "POD_REJECTED" is stored as "POD rejected",
   * while null, empty or unknown names become an empty string. The incentives list is left null.
   */
  public PilotAppBonusAmountDTO(Integer payoutAmount, String displayName, PilotPayoutStatus status,
      String comments, PilotRole pilotRole) {
    setComments(comments);
    this.payoutAmount = payoutAmount;
    this.displayName = displayName;
    this.status = status;
    this.pilotRole = pilotRole;
  }
}
