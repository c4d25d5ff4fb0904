/*
 * Spring Data derives each query from its method name, reading chat bot rows by user, tag,
 * conversation, activity or creation window, and all but the activity lookup keep only active
 * rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.chatbot;

import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatBotRepository extends JpaRepository<ChatBot, Long> {

  /**
   * Between is inclusive at both ends, so a row created exactly at startTime or at endTime is
   * returned.
   */
  List<ChatBot> findByUserIdAndTagNameAndCreatedTimestampBetweenAndIsActiveTrue(Long userId,
      ChatBotTagType tagName, DateTime startTime, DateTime endTime);

  List<ChatBot> findByUserIdAndTagNameInAndCreatedTimestampBetweenAndIsActiveTrue(Long userId,
      List<ChatBotTagType> tagName, DateTime startTime, DateTime endTime);

  /**
   * Returns null when nothing matches; more than one active match for the conversation and tag
   * raises an incorrect-result-size exception instead of picking one.
   */
  ChatBot findByConversationIdAndTagNameAndIsActiveIsTrue(Long conversationId,
      ChatBotTagType tagName);

  List<ChatBot> findByCreatedTimestampBetweenAndIsActiveTrue(DateTime startTime, DateTime endTime);

  List<ChatBot> findByActivityIdAndTagName(Long activityId, ChatBotTagType tagName);

  /**
   * Ordering by id descending and taking the first gives the active row with the highest id for
   * this user and tag, or null if there is none.
   */
  ChatBot findFirstByUserIdAndTagNameAndIsActiveTrueOrderByIdDesc(Long userId,
      ChatBotTagType tagName);

  /**
   * Among active rows whose ticket status is in the list, the one with the latest closure
   * timestamp wins; null if none match.
   */
  ChatBot findFirstByUserIdAndTagNameAndTicketStatusInAndIsActiveTrueOrderByClosureTimestampDesc(
      Long userId, ChatBotTagType chatBotTagType, List<String> ticketStatus);
}
