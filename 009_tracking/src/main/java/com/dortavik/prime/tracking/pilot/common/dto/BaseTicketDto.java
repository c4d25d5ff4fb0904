/*
 * Carries a ticket's subject, body, type, generator ids, auto-close flag, tags and string
 * metadata, made through Lombok's builder or its constructors.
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
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BaseTicketDto {

  private String subject;
  private String body;
  private String ticketType;
  private String generatorId;
  private String generatorTicketId;
  /**
   * Boxed, so it stays null when not set.
   */
  private Boolean autoClose;
  private List<String> tags;
  private Map<String, String> metadata;

}
