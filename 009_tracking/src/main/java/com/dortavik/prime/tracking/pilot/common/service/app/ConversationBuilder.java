/*
 * Strategy that turns a chat bot record into a ticket conversation. Each implementation names the
 * tag type it handles.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.TicketConversationDto;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;

public interface ConversationBuilder {

    ChatBotTagType getTagType();

    TicketConversationDto build(ChatBot chatBot);
}
