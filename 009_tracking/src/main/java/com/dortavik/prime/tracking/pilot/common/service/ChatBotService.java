/*
 * Declares persistence and lookups for ChatBot records. It covers saving, history for a user with
 * one or several tag types within a time range, and lookup by conversation or by activity and tag.
 * It also covers the latest record by user and tag, the newest by closure timestamp among given
 * ticket statuses, and a metadata map that is either returned or created.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface ChatBotService {

  ChatBot save(ChatBot entity);

  List<ChatBot> findChatBotHistoryInInterval(Long userId, ChatBotTagType tagName, DateTime startDate, DateTime startedAt);

  List<ChatBot> findChatBotHistoryInInterval(Long userId, List<ChatBotTagType> tagName, DateTime startDate, DateTime startedAt);

  ChatBot findByConversationId(Long conversationId, ChatBotTagType tagName);

  List<ChatBot> findChatbotHistoryInGivenInterval(DateTime chatbot_ticketing_start_date, DateTime yesterday);

  Map<String, String> getOrCreateMetadataMap(ChatBot alertConversation);

  List<ChatBot> findByActivityIdAndTagName(Long pilotActivityId,
      ChatBotTagType alertTicketing);

  ChatBot findLatestByUserIdAndTagType(Long driverId, ChatBotTagType chatbotPilot);

  ChatBot findFirstByUserIdAndTagNameAndTicketStatusInOrderByClosureTimestampDesc(
      Long userId, ChatBotTagType tagName, List<String> ticketStatus);
}
