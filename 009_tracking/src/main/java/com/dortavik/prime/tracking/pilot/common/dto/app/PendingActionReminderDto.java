/*
 * Groups up to three optional reminders into one response object, and each field may be null on
 * its own. With NON_NULL inclusion, Jackson leaves out every null reminder, so clients receive
 * only the ones that were set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackPilotPendingAlert;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
public class PendingActionReminderDto {

  UnsFeedbackPilotPendingAlert uns;
  PendingAcknowledgementTicketClosureReminderDto ticketClosure;
  PendingConversationFeedbackReminderDto helplineConversation;
}
