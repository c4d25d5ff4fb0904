/*
 * Holds a ticket's id, type, stage and state plus its generator's key and id; unknown JSON
 * properties are ignored, so extra input fields don't fail deserialization.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class TicketDataDto {
  private Long ticketId;
  private String ticketType;
  private String ticketStage;
  private String ticketState;
  private String generatorTicketKey;
  private Long generatorTicketId;
}
