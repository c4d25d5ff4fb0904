/*
 * Mutable holder for a conversation id and recording and image URL strings, with Lombok-generated
 * accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them changes its
 * signature.
 */
@Getter @Setter @ToString @AllArgsConstructor @NoArgsConstructor
public class ChatBotMetaData {

  private Long conversationId;
  private String recordingUrl;
  private String imageUrls;

}
