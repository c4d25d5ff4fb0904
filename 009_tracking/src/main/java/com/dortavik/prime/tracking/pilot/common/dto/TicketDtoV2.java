/*
 * A data carrier for a ticket and its metadata, with Joda DateTime timestamps. Lombok generates
 * accessors, a builder, toString, and constructors with no arguments or with every field in
 * declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketDtoV2 {

  private Long ticketId;

  private Long generatorTicketId;

  private String generatorTicketKey;

  private Long generatorTicketIdNew;

  private String ticketType;

  private String subject;

  private String body;

  private Map<String, String> metadata;

  /**
   * Holds a second map level, keyed by a string, under each outer key, unlike the flat metadata
   * map above.
   */
  private Map<String, Map<String, String>> updatedMetadata;

  private List<String> tags;

  private Boolean autoClose;

  private DateTime expectedTicketStartTimestamp;

  private DateTime expectedTicketClosureTimestamp;

  private Long groupId;

  private String createdBy;

  private String updatedBy;
}
