/*
 * Holds a ticket generator's id and key, a flag for whether feedback is required, and the list of
 * ConversationDto entries. It can be filled through the constructor or through Lombok setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@NoArgsConstructor
public class TicketConversationDto {

  private Long ticketGeneratorId;

  private String ticketGeneratorKey;

  /**
   * Primitive boolean, so it is false unless set. Lombok names the accessors isFeedbackRequired
   * and setFeedbackRequired.
   */
  private boolean isFeedbackRequired = false;

  private List<ConversationDto> conversations;

  @ConstructorProperties({"ticketGeneratorId", "ticketGeneratorKey", "isFeedbackRequired", "conversations"})
  public TicketConversationDto(Long ticketGeneratorId, String ticketGeneratorKey, boolean isFeedbackRequired,
      List<ConversationDto> conversations) {
    this.ticketGeneratorId = ticketGeneratorId;
    this.ticketGeneratorKey = ticketGeneratorKey;
    this.isFeedbackRequired = isFeedbackRequired;
    this.conversations = conversations;
  }
}
