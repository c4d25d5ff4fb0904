/*
 * Request naming a ticket by generator id and type, plus the pilot's feedback on its closure; the
 * @NotNull rules apply only when bean validation runs, and reopen() derives the reopen decision
 * from the feedback.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.PilotFeedback;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class TicketClosureFeedbackRequest {

  @NotNull
  private Long ticketGeneratorId;

  @NotNull
  private ChatBotTagType ticketGeneratorType;

  @NotNull
  private PilotFeedback feedback;

  // Negative feedback on a closed ticket means it should be reopened
  public boolean reopen() {
    // Calling equals on the enum constant keeps this null-safe, so a null feedback returns false
    // instead of throwing.
    return PilotFeedback.NEGATIVE.equals(feedback);
  }

}
