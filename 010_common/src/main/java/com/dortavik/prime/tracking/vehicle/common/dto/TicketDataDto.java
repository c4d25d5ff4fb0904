/*
 * Plain data holder for a ticket's id, stage, state and generator key and id; Lombok adds getters,
 * setters, a builder, both constructors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TicketDataDto {

  private Long ticketId;
  private String ticketStage;
  private String ticketState;
  private String generatorTicketKey;
  private Long generatorTicketId;
}
