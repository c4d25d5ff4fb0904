/*
 * Picks the ConversationBuilder matching a chat bot's tag type and runs it. Spring supplies every
 * builder bean as the constructor list.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.TicketConversationDto;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ConversationBuilderService {

    private final Map<ChatBotTagType, ConversationBuilder> builderMap;

    public ConversationBuilderService(List<ConversationBuilder> builderList) {
        // Collectors.toMap throws IllegalStateException on duplicate keys. Two builders that
        // report the same tag type therefore make construction fail.
        this.builderMap =
                builderList.stream().collect(Collectors.toMap(ConversationBuilder::getTagType, Function.identity()));
    }

    /**
     * Returns empty for a null chat bot, for a tag with no registered builder, or when the builder
     * returns null.
     */
    public Optional<TicketConversationDto> buildConversation(ChatBot chatBot) {
        if (chatBot == null) {
            return Optional.empty();
        }
        if (builderMap.containsKey(chatBot.getTagName())) {
            return Optional.ofNullable(builderMap.get(chatBot.getTagName()).build(chatBot));
        } else {
            return Optional.empty();
        }
    }


}
