/*
 * Five tag kinds for chatbot items, with no attached data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.chatbot;

public enum ChatBotTagType {
  TICKET, NOTIFICATION, DUTY, FEEDBACK, HELPLINE_TICKET;

}
