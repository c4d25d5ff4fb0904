/*
 * Groups a ticket's Long id with its url, type and status, where type and status are plain strings
 * rather than enums. It can be built with the Lombok builder or with setters, and Jackson ignores
 * unknown JSON properties when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketInfo {

  private Long ticketId;
  private String ticketUrl;
  private String ticketType;
  private String ticketStatus;
}
