/*
 * Declares chatbot request handling, plus queries for ticket history, reports, ticket
 * conversations and activity checks, and saving of ticket closure feedback.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.ChatBotTicketHistory;
import com.dortavik.prime.tracking.pilot.common.dto.app.TicketConversationDto;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.ChatBotRequest;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.ChatBotResponse;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.TicketClosureFeedbackRequest;
import com.dortavik.prime.tracking.pilot.common.dto.report.ChatbotReportDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;

import java.util.List;

import org.joda.time.DateTime;

public interface PilotChatBotService {

  /**
   * Single call that turns a ChatBotRequest into a ChatBotResponse.
   */
  ChatBotResponse executeAction(ChatBotRequest chatBotRequest);

  /**
   * Takes its range as Joda DateTime values; the report method below takes a range as Long values
   * plus a language.
   */
  List<ChatBotTicketHistory> fetchTagTickets(Long pilotId, DateTime onDate, DateTime currentDateTime);

  List<ChatbotReportDto> pilotChatbotReportinBetween(Long pilotId, Long onDateTimeInMs, Long currentDateTime, String language);

  /**
   * Returns a primitive boolean, while displayTyreConditionTicket returns a boxed Boolean that may
   * be null.
   */
  boolean checkForScrapTyreEventForActivity(Long activityId);

  PilotAppDisplayKeyword getTemplateForScrapTyreInfo(Long activityId);

  /**
   * Takes the pilot as a User object rather than as an id.
   */
  void saveTicketClosureFeedback(TicketClosureFeedbackRequest request, User pilot);

  /**
   * Takes a language string alongside the ticket id.
   */
  TicketConversationDto getTicketConversation(Long ticketId, String language);

  Boolean displayTyreConditionTicket(Long activityId);
}
