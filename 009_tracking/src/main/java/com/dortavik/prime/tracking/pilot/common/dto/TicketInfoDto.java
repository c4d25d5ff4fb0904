/*
 * Ticket timing details, plus a helper that turns a generator id into a stoppage id.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TicketInfoDto {
  Long ticketId;

  String generatorId;

  String reason;

  DateTime ticketGenerationTime;

  DateTime ticketFirstActionTime;

  String firstActionBy;

  /**
   * Uses the argument, not the field. It removes every "PS_WAITING-" occurrence and parses the
   * rest, so "PS_WAITING-42" gives 42. A non-numeric remainder throws NumberFormatException.
   */
  public Long extractStoppageId(String generatorId){
    return Long.valueOf(generatorId.replace("PS_WAITING-", ""));
  }
}
