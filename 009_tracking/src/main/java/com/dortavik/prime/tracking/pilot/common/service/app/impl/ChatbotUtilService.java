/*
 * Helper checks on a chatbot record that decide whether a pilot should be asked for feedback once
 * a helpline ticket is closed.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.PilotFeedback;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.TicketStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;

import org.springframework.stereotype.Service;

@Service
public class ChatbotUtilService {

  public boolean askFeedback(ChatBot chatBot, String feedback) {

    // Feedback is asked only for a closed HELPLINE_TICKET record, and only when no feedback has
    // been given yet or the previous feedback was NEGATIVE.
    boolean ticketClosedNow = ticketClosedNow(chatBot);
    boolean closedForFirstTime = ticketClosedNow && feedback == null;
    boolean closedAfterReopen = ticketClosedNow && PilotFeedback.NEGATIVE.name().equals(feedback);

    return ChatBotTagType.HELPLINE_TICKET.equals(chatBot.getTagName())
        && (closedForFirstTime || closedAfterReopen);
  }

  public boolean ticketClosedNow(ChatBot chatBot) {
    return TicketStatus.CLOSED.getValue().equals(chatBot.getTicketStatus());
  }
}
