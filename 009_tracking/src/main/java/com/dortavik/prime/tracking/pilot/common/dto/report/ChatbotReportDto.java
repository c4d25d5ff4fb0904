/*
 * Flat row of a chatbot feedback report linking a pilot's conversation and feedback answer to the
 * related ticket's status and timing.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChatbotReportDto {
  /**
   * Fields have no access modifier, so code in this package can read them directly as well as
   * through the Lombok accessors.
   */
  String pilotName;
  String pilotCode;
  String parentHub;
  String language;
  Long conversationId;
  String category;
  String pilotFeedbackId;
  String pilotFeedbackQuestionText;
  String feedbackResponse;
  String url;
  String ticketStatus;
  Long ticketRaisedTime;
  Long ticketCloseTime;
  Integer ticketTATInHrs;
}
