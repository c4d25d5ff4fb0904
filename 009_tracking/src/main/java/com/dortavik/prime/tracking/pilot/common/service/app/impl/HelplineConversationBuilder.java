/*
 * Assembles the translated message thread for a helpline-ticket chatbot entry. build parses the
 * entry's metadata string into a map and asks the util service whether to request feedback.
 * getConversations then turns the ticket id and closure feedback into ordered text and image
 * messages. Message text comes from translation keys looked up in the pilot's language, with a
 * Hindi or English fallback. Feedback images come from a configured icon resource or a fixed URL.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.ConversationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.ResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.TicketConversationDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.PilotFeedback;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.app.ConversationBuilder;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HelplineConversationBuilder implements ConversationBuilder {

    /**
     * Fixed image URLs used when no active icon resource is found or its info cannot be read.
     */
    private static final String PILOT_FEEDBACK_POSITIVE_IMAGE_URL = "https://assets.example/production/FEEDBACK/positive_feedback.png";
    private static final String PILOT_FEEDBACK_NEGATIVE_IMAGE_URL = "https://assets.example/production/FEEDBACK/negative_feedback.png";

    /**
     * Maps each message type to its translation key. The values are the key list sent to the
     * translation service, and EnumMap iterates them in enum order.
     */
    private static Map<MessageType, String> messages = new EnumMap<>(MessageType.class);

    static {
        messages.put(MessageType.TICKET_OPEN, "CHATBOT_COVERSATION_QUERY_LOGGED_MESSAGE");
        messages.put(MessageType.TICKET_CLOSURE, "CHATBOT_COVERSATION_QUERY_RESOLVED_MESSAGE");
        messages.put(MessageType.TICKET_REOPEN, "CHATBOT_COVERSATION_NEGATIVE_CLOSURE_FEEDBACK_RESPONSE_MESSAGE");
    }

    /**
     * Languages that use the Hindi text when their own translation is missing.
     */
    private static final List<SupportedLanguage> hindiLikeLanguages = Arrays
            .asList(SupportedLanguage.BENGALI, SupportedLanguage.ORIYA, SupportedLanguage.GUJRATI,
                    SupportedLanguage.MARATHI);
    /**
     * Languages that use the English text when their own translation is missing. A language in
     * neither list gets an empty string instead.
     */
    private static final List<SupportedLanguage> englishLikeLanguages = Arrays
            .asList(SupportedLanguage.KANNAD, SupportedLanguage.TAMIL, SupportedLanguage.TELUGU);

    private static final String CHATBOT_COVERSATION_QUERY_LOGGED_MESSAGE = "CHATBOT_COVERSATION_QUERY_LOGGED_MESSAGE";
    private static final String CHATBOT_COVERSATION_QUERY_RESOLVED_MESSAGE = "CHATBOT_COVERSATION_QUERY_RESOLVED_MESSAGE";
    private static final String CHATBOT_COVERSATION_NEGATIVE_CLOSURE_FEEDBACK_RESPONSE_MESSAGE = "CHATBOT_COVERSATION_NEGATIVE_CLOSURE_FEEDBACK_RESPONSE_MESSAGE";

    @Autowired
    private TicketMetaDataConverter ticketMetaDataConverter;

    @Autowired
    private PilotAppUserPropertyService pilotAppUserPropertyService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private ChatbotUtilService chatbotUtilService;

    @Autowired
    private PilotAppResourceService pilotAppResourceService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Reports the chatbot tag type this builder handles.
     */
    @Override
    public ChatBotTagType getTagType() {
        return ChatBotTagType.HELPLINE_TICKET;
    }

    @Override
    public TicketConversationDto build(ChatBot chatBot) {
        // A null metadata string becomes an empty map, so ticket id and feedback lookups return
        // null instead of throwing.
        Map<String, String> metadata =
                chatBot.getMetadata() == null ? Collections.emptyMap() : ticketMetaDataConverter
                        .parseStringToMap(chatBot.getMetadata());

        String feedback = metadata.get("closureFeedback");
        boolean askFeedback = chatbotUtilService.askFeedback(chatBot, feedback);

        List<ConversationDto> conversations = getConversations(chatBot, metadata);

        // The tag is passed as the enum constant's name.
        return new TicketConversationDto(chatBot.getConversationId(), chatBot.getTagName().name(), askFeedback,
                conversations);
    }

    private List<ConversationDto> getConversations(ChatBot chatBot, Map<String, String> metadata) {

        Map<MessageType, String> translations = getTranslatedMessages(chatBot.getUserId());

        List<ConversationDto> conversations = new ArrayList<>();

        // The ticket id is appended directly to the translated text with no separator: a
        // translation ending in "Ticket " with id 123 gives "Ticket 123".
        if (metadata.get("ticketId") != null) {
            conversations.add(ConversationDto
                    .ofText(null,
                            translations.get(MessageType.TICKET_OPEN) + metadata.get("ticketId")));
        } else {
            conversations.add(ConversationDto.ofText(null, translations.get(MessageType.TICKET_OPEN)));
        }

        String feedback = metadata.get("closureFeedback");

        // NEGATIVE adds closure text, the negative image and the reopen text, plus a second
        // closure text if the ticket was closed just now. POSITIVE adds closure text and the
        // positive image. Any other or absent feedback adds closure text only when ticketClosedNow
        // is true.
        if (PilotFeedback.NEGATIVE.name().equals(feedback)) {
            conversations.add(ConversationDto.ofText(null, translations.get(MessageType.TICKET_CLOSURE)));
            // Image entries pass the chatbot's user id as the first argument, while text entries
            // pass null.
            conversations
                    .add(ConversationDto.ofImage(chatBot.getUserId(), getFeedbackImageUrl(PilotFeedback.NEGATIVE)));
            conversations.add(ConversationDto.ofText(null, translations.get(MessageType.TICKET_REOPEN)));
            if (chatbotUtilService.ticketClosedNow(chatBot)) {
                conversations.add(ConversationDto.ofText(null, translations.get(MessageType.TICKET_CLOSURE)));
            }
        } else if (PilotFeedback.POSITIVE.name().equals(feedback)) {
            conversations.add(ConversationDto.ofText(null, translations.get(MessageType.TICKET_CLOSURE)));
            conversations
                    .add(ConversationDto.ofImage(chatBot.getUserId(), getFeedbackImageUrl(PilotFeedback.POSITIVE)));
        } else if (chatbotUtilService.ticketClosedNow(chatBot)) {
            conversations.add(ConversationDto.ofText(null, translations.get(MessageType.TICKET_CLOSURE)));
        }

        return conversations;
    }

    /**
     * Looks up the active ICON resource for the feedback's tag and reads the URL from the JSON in
     * resourceInfo. A missing resource, missing info, or any lookup or parse exception returns the
     * fixed URL for that feedback. Any feedback other than POSITIVE is treated as negative.
     */
    @NotNull
    private String getFeedbackImageUrl(PilotFeedback feedback) {
        PilotAppResourceTag resourceTag;
        String defaultValue;
        if (feedback == PilotFeedback.POSITIVE) {
            resourceTag = PilotAppResourceTag.FEEDBACK_POSITIVE;
            defaultValue = PILOT_FEEDBACK_POSITIVE_IMAGE_URL;
        } else {
            resourceTag = PilotAppResourceTag.FEEDBACK_NEGATIVE;
            defaultValue = PILOT_FEEDBACK_NEGATIVE_IMAGE_URL;
        }
        try {
            PilotAppResource resource = pilotAppResourceService
                    .findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(
                            PilotAppResourceType.ICON,
                            resourceTag
                    );
            if (resource == null || resource.getResourceInfo() == null) {
                return defaultValue;
            }
            ResourceDto resourceDto = objectMapper.readValue(resource.getResourceInfo(), ResourceDto.class);
            return resourceDto.getResourceUrl();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Fetches translations in the pilot's language plus Hindi and English for fallback. With no
     * language set, every key maps to "". A key with no translation maps to "".
     */
    private Map<MessageType, String> getTranslatedMessages(Long pilotId) {

        SupportedLanguage language = pilotAppUserPropertyService.getLanguageByPilotId(pilotId);
        Map<MessageType, String> translatedMessages = new EnumMap<>(MessageType.class);

        if (language != null) {
            Map<String, String> translationMap = translationService
                    .getTranslationMap(new ArrayList<>(messages.values()), language.getLangCode());

            // The Hindi and English maps are fetched for every non-null language, though only
            // languages in the two fallback lists ever read them.
            Map<String, String> hindiTranslationMap = translationService
                    .getTranslationMap(new ArrayList<>(messages.values()), SupportedLanguage.HINDI.getLangCode());

            Map<String, String> englishTranslationMap = translationService
                    .getTranslationMap(new ArrayList<>(messages.values()), SupportedLanguage.ENGLISH.getLangCode());

            for (Map.Entry<MessageType, String> entry : messages.entrySet()) {
                MessageType key = entry.getKey();
                String value = entry.getValue();

                String translation = translationMap.get(value);

                // Fallback happens only when the translation is null, so an empty-string
                // translation is kept as is.
                if (translation == null && hindiLikeLanguages.contains(language)) {
                    translation = hindiTranslationMap.get(value);
                } else if (translation == null && englishLikeLanguages.contains(language)) {
                    translation = englishTranslationMap.get(value);
                }
                if (translation == null) {
                    translation = "";
                }
                translatedMessages.put(key, translation);
            }
        } else {
            for (MessageType key : messages.keySet()) {
                translatedMessages.put(key, "");
            }
        }

        return translatedMessages;
    }

    /**
     * Keys of the messages map. TICKET_REOPEN is the reply shown after negative closure feedback.
     */
    private enum MessageType {
        TICKET_OPEN,
        TICKET_CLOSURE,
        TICKET_REOPEN,
    }
}
