/*
 * Carries ticket data to be raised, with who it goes to, its source ids, text, metadata, tags and
 * an auto-close flag. The constructor fills every field except the recipients from a
 * BaseTicketDto. Lombok adds accessors, a builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TicketDto {
  private AlertUserTypeIdDto assignee;
  private List<AlertUserTypeIdDto> informTo;
  private String generatorId;
  private String generatorTicketId;
  private String ticketType;
  private String subject;
  private String body;
  private Map<String, String> metadata;
  private List<String> tags;
  private Boolean autoClose;

  /**
   * Copies the eight shared fields as the getters return them. assignee and informTo stay null, so
   * set them afterwards. A null argument throws NullPointerException.
   */
  public TicketDto(BaseTicketDto baseTicketDto) {
    this.generatorId = baseTicketDto.getGeneratorId();
    this.generatorTicketId = baseTicketDto.getGeneratorTicketId();
    this.ticketType = baseTicketDto.getTicketType();
    this.subject = baseTicketDto.getSubject();
    this.body = baseTicketDto.getBody();
    this.metadata = baseTicketDto.getMetadata();
    this.tags = baseTicketDto.getTags();
    this.autoClose = baseTicketDto.getAutoClose();
  }
}
