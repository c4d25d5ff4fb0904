/*
 * Maps one row of the chatbot table, linking a conversation, user and session to a tag and a
 * client type, and derives a ticket-generator key from the tag. Both enums are stored by their
 * names as text, Lombok supplies the accessors, builder, constructors and toString, and the
 * database assigns the id on insert.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot;

import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotClientType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "chatbot")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ChatBot extends AbstractEntity {

  private static final long serialVersionUID = 1654060144722L;

  @Id
  @GeneratedValue(strategy= GenerationType.IDENTITY)
  private Long id;

  @Column(name = "conversation_id")
  private Long conversationId;

  @Column(name = "user_id")
  private Long userId;

  @Column(name = "tag_name")
  @Enumerated(EnumType.STRING)
  private ChatBotTagType tagName;

  @Column(name = "tag_id")
  private String tagId;

  @Column(name = "session_id")
  private Long sessionId;

  @Column(name = "client_type")
  @Enumerated(EnumType.STRING)
  private ChatBotClientType chatBotClientType;

  @Column(name = "metadata")
  String metadata;

  @Column(name = "activity_id")
  private Long activityId;

  @Column(name = "ticket_status")
  private String ticketStatus;

  @Column(name = "closure_timestamp")
  private Long closureTimestamp;

  /**
   * Picks the key from the tag: TICKET gives CHATBOT and HELPLINE_TICKET gives PILOT_HELPLINE. Any
   * other tag gives an empty string, and so does a null tag, because the constant's equals
   * receives the field as its argument.
   */
  public String getTicketGeneratorKey() {
    if(ChatBotTagType.TICKET.equals(tagName))
      return "CHATBOT";
    else  if(ChatBotTagType.HELPLINE_TICKET.equals(tagName))
      return "PILOT_HELPLINE";
    else
      return "";
  }
}
