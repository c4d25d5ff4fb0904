/*
 * Wraps ChatBotRepository with lookups by user, tag, conversation, activity and time range, and
 * also parses a record's metadata string into a map. Every lookup except
 * findByActivityIdAndTagName limits results to active records. getOrCreateMetadataMap turns the
 * metadata string into a map through TicketMetaDataConverter, or gives a record with no metadata
 * an empty serialized map.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.chatbot.ChatBotRepository;
import com.dortavik.prime.tracking.pilot.common.service.ChatBotService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChatBotServiceImpl implements ChatBotService {

  private static final Logger log = LoggerFactory.getLogger(ChatBotServiceImpl.class);

  @Autowired
  private ChatBotRepository chatBotRepository;

  @Autowired
  private TicketMetaDataConverter ticketMetaDataConverter;

  @Override
  public ChatBot save(ChatBot chatBot) {
    return chatBotRepository.save(chatBot);
  }

  @Override
  public List<ChatBot> findChatBotHistoryInInterval(
      Long userId, ChatBotTagType tag, DateTime fromDate, DateTime toDate) {
    // Both interval lookups filter on created timestamp and active records; this overload matches
    // one tag, and the next one matches any tag in the list.
    return chatBotRepository.findByUserIdAndTagNameAndCreatedTimestampBetweenAndIsActiveTrue(userId, tag, fromDate, toDate);
  }

  @Override
  public List<ChatBot> findChatBotHistoryInInterval(
      Long userId, List<ChatBotTagType> tags, DateTime fromDate, DateTime toDate) {
    return chatBotRepository.findByUserIdAndTagNameInAndCreatedTimestampBetweenAndIsActiveTrue(userId, tags, fromDate, toDate);
  }

  @Override
  public ChatBot findByConversationId(Long conversationId, ChatBotTagType chatBotTagType) {
    // Returns the single active record for the conversation and tag.
    return chatBotRepository.findByConversationIdAndTagNameAndIsActiveIsTrue(conversationId, chatBotTagType);
  }

  @Override
  public List<ChatBot> findChatbotHistoryInGivenInterval(DateTime fromDate, DateTime toDate) {
    return chatBotRepository.findByCreatedTimestampBetweenAndIsActiveTrue(fromDate, toDate);
  }

  @Override
  public Map<String, String> getOrCreateMetadataMap(ChatBot chatBot) {
    // A record that already has metadata is parsed fresh on each call, so changes to the returned
    // map do not reach the record unless the caller serializes them back.
    if (chatBot.getMetadata() != null) {
      return ticketMetaDataConverter.parseStringToMap(
          chatBot.getMetadata()
      );
    }
    Map<String, String> metadataMap = new HashMap<>();
    // A record without metadata gets an empty map's string form set on it, but the record is not
    // saved here; callers must save it and re-serialize any entries they add later.
    chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(metadataMap));
    return metadataMap;
  }

  @Override
  public List<ChatBot> findByActivityIdAndTagName(Long activityId, ChatBotTagType tagName) {
    // Unlike the other lookups, this one does not filter on the active flag, so inactive records
    // are included too.
    return chatBotRepository.findByActivityIdAndTagName(activityId, tagName);
  }

  @Override
  public ChatBot findLatestByUserIdAndTagType(
      Long userId, ChatBotTagType tagType) {
    // The highest id is taken as the latest active record for the user and tag.
    return chatBotRepository.findFirstByUserIdAndTagNameAndIsActiveTrueOrderByIdDesc(userId, tagType);
  }

  @Override
  public ChatBot findFirstByUserIdAndTagNameAndTicketStatusInOrderByClosureTimestampDesc(
      Long userId, ChatBotTagType tagType, List<String> ticketStatusList) {
    return chatBotRepository.findFirstByUserIdAndTagNameAndTicketStatusInAndIsActiveTrueOrderByClosureTimestampDesc(
        userId, tagType, ticketStatusList);
  }
}
