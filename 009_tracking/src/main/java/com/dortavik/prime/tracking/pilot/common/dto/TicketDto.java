/*
 * Carries one ticket's generator ids, type, subject, body, metadata, tags and auto-close flag,
 * with Lombok accessors, toString and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;
import java.util.Map;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
@ToString
public class TicketDto {

  private String generatorId;
  private String generatorTicketId;
  private String ticketType;
  private String subject;
  private String body;
  private Map<String, String> metadata;
  private List<String> tags;
  private Boolean autoClose;

}
