/*
 * Adds an assignee, users to inform, an expected start timestamp and a stage to the ticket fields;
 * instances come from the builder, from either Lombok constructor, or from copying a
 * BaseTicketDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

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
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class TicketDto2 {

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
   * A boxed Long, so it stays null unless the builder or a setter fills it.
   */
  private Long expectedTicketStartTimestamp;

  private String ticketStage;

  // copies the shared ticket fields; assignee, informTo, timestamp and stage stay unset
  public TicketDto2 (BaseTicketDto baseTicketDto){
    // A null baseTicketDto throws a NullPointerException here, before any field is set.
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
