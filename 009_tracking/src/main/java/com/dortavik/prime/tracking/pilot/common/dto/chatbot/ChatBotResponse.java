/*
 * Generic chatbot reply with status, code, messages and ids, plus a data map whose values are all
 * of the caller-chosen type T.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ChatBotResponse<T> {

  String message;
  Long sessionId;
  Long conversationId;
  String status;
  Integer code;
  String errorMessage;
  Map<String, T> data;
}
