/*
 * Builds the list of pending non-trip reminders for the pilot of the current request, and records
 * the pilot's answers to two of them. getAllPendingActions resolves the session pilot and their
 * language, then checks three sources one by one; a failure in any check is logged and only leaves
 * that reminder unset. The helpline-feedback and closure-acknowledgement checks read the metadata
 * map stored on helpline chatbot entries. saveHelplineConversationFeedback and
 * closedTicketsAcknowledge write the keys those checks look for, so an answered reminder is
 * dropped on the next fetch. Saving feedback also pushes the same metadata change to ticketing
 * asynchronously.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto2;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackPilotPendingAlert;
import com.dortavik.prime.tracking.pilot.common.dto.app.PendingAcknowledgementTicketClosureReminderDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PendingActionReminderDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PendingConversationFeedbackReminderDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.PilotFeedback;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.TicketStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.TicketingService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppReminderService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.UnsFeedbackService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAppReminderServiceImpl implements PilotAppReminderService {

  private static final Logger log =
      LoggerFactory.getLogger(PilotAppReminderServiceImpl.class);
  @Autowired
  private UnsFeedbackService unsFeedbackService;
  @Autowired
  private PilotAppSessionService pilotAppSessionService;
  @Autowired
  private ChatBotService chatBotService;
  @Autowired
  private TicketMetaDataConverter ticketMetaDataConverter;
  @Autowired
  private PilotAppUserPropertyService pilotAppUserPropertyService;
  @Autowired
  private TranslationService translationService;
  @Autowired
  private TicketingService ticketingService;
  @Autowired
  private AsyncLazyService asyncLazyService;

  /**
   * Its name is passed as the source label when feedback updates are sent to the ticketing
   * service.
   */
  private static Marker marker = MarkerFactory.getMarker("PILOT_APP_REMINDER_SERVICE");

  /**
   * These constants are translation keys; they are lowercased before lookup, so the stored keys
   * must be lowercase.
   */
  private static final String PENDING_HELPLINE_CONVERSATION_FEEDBACK_MESSAGE =
      "PENDING_HELPLINE_CONVERSATION_FEEDBACK_MESSAGE";
  private static final String TICKET_CLOSURE_NOTIFICATION_MESSAGE =
      "TICKET_CLOSURE_NOTIFICATION_MESSAGE";
  private static final String TICKET_CLOSURE_NOTIFICATION_BUTTON_TEXT =
      "TICKET_CLOSURE_NOTIFICATION_BUTTON_TEXT";


  /**
   * The pilot and language lookups sit outside the try blocks, so an invalid token or a failed
   * language lookup aborts the whole call. Each later check fails on its own.
   */
  @Override
  public PendingActionReminderDto getAllPendingActions() throws InvalidAccessTokenException {
    User pilot = pilotAppSessionService.getSessionPilot();
    log.info("Fetching all Pending Non Trip Actions for Pilot: {}",pilot.getId());
    PendingActionReminderDto reminderDto = new PendingActionReminderDto();
    SupportedLanguage supportedLanguage =
        pilotAppUserPropertyService.getLanguageByPilotId(pilot.getId());

    try {
      UnsFeedbackPilotPendingAlert unsFeedbackPilotPendingAlert=
          unsFeedbackService.getPendingAlertForPilot(pilot.getId());
      // If the lookup throws, uns stays unset on the DTO while the other reminders are still
      // evaluated.
      reminderDto.setUns(unsFeedbackPilotPendingAlert);
    } catch (Exception e) {
      log.error("Exception in fetching pending uns Feedback Alert for pilot: {} Exception: {}", pilot.getId(), e);
    }


    // The flags start false, so a failed check hides that reminder instead of showing it.
    boolean helplineConversationFeedbackPending = false;
    try {
      helplineConversationFeedbackPending = isHelplineFeedbackPending(pilot.getId());
    } catch (Exception e) {
      log.error("Exception in fetching pending feedback helpline conversation for pilot: {} Exception: {}", pilot.getId(), e);
    }

    boolean ticketClosureAcknowledgementPending = false;
    try {
      ticketClosureAcknowledgementPending = isTicketClosureAcknowledgementPending(pilot.getId());
    } catch (Exception e) {
      log.error("Exception in fetching pending feedback helpline conversation for pilot: {} Exception: {}", pilot.getId(), e);
    }

    if (helplineConversationFeedbackPending) {
      // A missing translation gives empty text rather than null, and the reminder is still
      // attached.
      String displayText =
          Optional.ofNullable(translationService
              .getTranslation(PENDING_HELPLINE_CONVERSATION_FEEDBACK_MESSAGE.toLowerCase(),
                  supportedLanguage.getLangCode())).map(Translation::getTranslation).orElse("");
      PendingConversationFeedbackReminderDto conversationFeedbackReminderDto =
          new PendingConversationFeedbackReminderDto(displayText);
      reminderDto.setHelplineConversation(conversationFeedbackReminderDto);
    }

    if (ticketClosureAcknowledgementPending) {
      // The closure reminder needs two translations, the message and its button label, and each
      // falls back to empty text on its own.
      String displayMessageText =
          Optional.ofNullable(translationService
              .getTranslation(TICKET_CLOSURE_NOTIFICATION_MESSAGE.toLowerCase(),
                  supportedLanguage.getLangCode())).map(Translation::getTranslation).orElse("");
      String buttonText =
          Optional.ofNullable(translationService
              .getTranslation(TICKET_CLOSURE_NOTIFICATION_BUTTON_TEXT.toLowerCase(),
                  supportedLanguage.getLangCode())).map(Translation::getTranslation).orElse("");
      PendingAcknowledgementTicketClosureReminderDto pendingAcknowledgementReminderDto =
          new PendingAcknowledgementTicketClosureReminderDto(displayMessageText, buttonText);
      reminderDto.setTicketClosure(pendingAcknowledgementReminderDto);
    }

    return reminderDto;
  }

  /**
   * Takes the helpline entry with the latest closure timestamp among CLOSED and REOPENED ones. It
   * counts as pending only if that entry is CLOSED and its "closureNotificationAcknowledged" value
   * is not "true". Example: if the latest entry is REOPENED, the result is false even when an
   * older closed ticket was never acknowledged. Boolean.parseBoolean returns false for a missing
   * key, so an entry with no key is treated as unacknowledged.
   */
  private boolean isTicketClosureAcknowledgementPending(Long pilotId) {
    ChatBot chatBot = chatBotService
        .findFirstByUserIdAndTagNameAndTicketStatusInOrderByClosureTimestampDesc(pilotId,
            ChatBotTagType.HELPLINE_TICKET, Arrays.asList(TicketStatus.CLOSED.getValue(),
                TicketStatus.REOPENED.getValue()));

    log.info("Latest Chatbot Entry for Helpline Ticket for pilot: {} is {}", pilotId,
        Optional.ofNullable(chatBot).map(ChatBot::getId));
    if (chatBot != null) {
      Map<String,String> metadata =
          Optional.of(ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata()))
              .orElse(Collections.emptyMap());
      String acknowledgementKey = metadata.get("closureNotificationAcknowledged");
      return TicketStatus.CLOSED.getValue().equals(chatBot.getTicketStatus()) && !Boolean.parseBoolean(acknowledgementKey);
    }
    return false;
  }

  /**
   * Uses the latest helpline entry whatever its status. Feedback is pending only while that entry
   * is OPENED and has no "ticketCreationConversationFeedback" key; any stored value, whatever it
   * is, counts as answered.
   */
  private boolean isHelplineFeedbackPending(Long pilotId) {
    ChatBot chatBot = chatBotService
        .findLatestByUserIdAndTagType(pilotId,
            ChatBotTagType.HELPLINE_TICKET);

    log.info("Latest Chatbot Entry for Helpline Ticket for pilotId: {} is {}",pilotId, Optional.ofNullable(chatBot).map(ChatBot::getId));
    if (chatBot != null) {
      // A null parse result is treated as an empty map, so an entry without metadata is still
      // checked.
      Map<String,String> metadata =
          Optional.ofNullable(ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata()))
              .orElse(Collections.emptyMap());
      return TicketStatus.OPENED.getValue().equals(chatBot.getTicketStatus()) && !metadata
          .containsKey("ticketCreationConversationFeedback");
    }
    return false;
  }

  /**
   * Uses the same lookup as isHelplineFeedbackPending, so the feedback lands on the entry that
   * raised the reminder. The feedback name is stored under the key that check tests for.
   */
  @Override
  public void saveHelplineConversationFeedback(PilotFeedback feedback)
      throws InvalidAccessTokenException {
    User pilot = pilotAppSessionService.getSessionPilot();
    ChatBot chatBot = chatBotService
        .findLatestByUserIdAndTagType(pilot.getId(),
            ChatBotTagType.HELPLINE_TICKET);

    log.info("Saving Helpline Helpline Conversation Feedback for pilot: {} chatbot: {}", pilot.getId(), Optional.ofNullable(chatBot).map(ChatBot::getId).orElse(null));

    if (chatBot != null ) {
      Map<String,String> metadata =
          Optional.ofNullable(ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata()))
              .orElse(new HashMap<>());
      metadata.put("ticketCreationConversationFeedback", feedback.name());
      chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(metadata));
      chatBotService.save(chatBot);

    }

    // Without a helpline chatbot entry there is no ticket to update
    if (chatBot == null) {
      return;
    }

    // The ticket is addressed as generator key + "-" + conversation id. Example: key "HLP" and
    // conversation 42 give "HLP-42". The change is sent with the "chatbot_system" label and the
    // same key/value that was just saved locally.
    TicketDto2 ticketDto = ticketingService.getGenerationDtoForMetadataChange("chatbot_system",
        chatBot.getTicketGeneratorKey().concat("-").concat(String.valueOf(chatBot.getConversationId())),
        "ticketCreationConversationFeedback",
        feedback.name());
    // The CHATBOT type is set before dispatch, and the send goes through the async service, so
    // this method does not wait for ticketing.
    ticketDto.setTicketType("CHATBOT");
    asyncLazyService.sendToTicketingService(marker.getName(),
        AlertTicketChangeType.METADATA_UPDATE, ticketDto);
  }

  /**
   * Only CLOSED helpline entries are considered here, and the newest by closure timestamp is
   * marked. Storing the string "true" is what makes parseBoolean in
   * isTicketClosureAcknowledgementPending return true. If there is no closed entry, nothing is
   * written and no error is raised.
   */
  @Override
  public void closedTicketsAcknowledge() throws InvalidAccessTokenException {
    User pilot = pilotAppSessionService.getSessionPilot();
    ChatBot chatBot = chatBotService.
        findFirstByUserIdAndTagNameAndTicketStatusInOrderByClosureTimestampDesc(pilot.getId(),
            ChatBotTagType.HELPLINE_TICKET, Collections.singletonList(TicketStatus.CLOSED.getValue()));

    log.info("Acknowledging Ticket Closure Notification for pilot: {} chatbot: {}", pilot.getId(), Optional.ofNullable(chatBot).map(ChatBot::getId).orElse(null));

    if (chatBot != null) {
      Map<String,String> metadata =
          Optional.ofNullable(ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata()))
              .orElse(new HashMap<>());
      metadata.put("closureNotificationAcknowledged", "true");
      chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(metadata));
      chatBotService.save(chatBot);
    }

  }
}
