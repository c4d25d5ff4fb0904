/*
 * Ticket identity and status carried inside ScrapTyreCollectionEvent. Lombok's @Data gives
 * value-based equals and hashCode, and Jackson ignores unknown JSON fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketDataDto {

  private Long ticketId;

  private String ticketType;

  private String ticketStage;

  private String ticketState;

  private String generatorTicketKey;

  private Long generatorTicketId;

}
