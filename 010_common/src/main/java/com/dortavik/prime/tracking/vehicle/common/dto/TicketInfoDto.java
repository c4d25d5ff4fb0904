/*
 * Holds the details of one existing ticket: id, source id, reason, when it was raised, and who
 * acted on it first and when. It also parses a stoppage id out of a source id string. Accessors
 * are written out by hand; Lombok adds only the constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
public class TicketInfoDto {

  /**
   * Fields are package-private. The all-args constructor takes them in this order.
   */
  Long ticketId;
  String generatorId;
  String reason;
  DateTime ticketGenerationTime;
  DateTime ticketFirstActionTime;
  String firstActionBy;

  /**
   * Uses the argument, not the generatorId field. It removes every "PS_WAITING-" and parses what
   * remains, so "PS_WAITING-42" gives 42. A non-numeric remainder throws NumberFormatException,
   * and a null argument throws NullPointerException.
   */
  public Long extractStoppageId(String generatorId) {
    return Long.valueOf(generatorId.replace("PS_WAITING-", ""));
  }

  public Long getTicketId() {
    return ticketId;
  }

  public String getGeneratorId() {
    return generatorId;
  }

  public String getReason() {
    return reason;
  }

  public DateTime getTicketGenerationTime() {
    return ticketGenerationTime;
  }

  public DateTime getTicketFirstActionTime() {
    return ticketFirstActionTime;
  }

  public String getFirstActionBy() {
    return firstActionBy;
  }

  public void setTicketId(Long ticketId) {
    this.ticketId = ticketId;
  }

  public void setGeneratorId(String generatorId) {
    this.generatorId = generatorId;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public void setTicketGenerationTime(DateTime ticketGenerationTime) {
    this.ticketGenerationTime = ticketGenerationTime;
  }

  public void setTicketFirstActionTime(DateTime ticketFirstActionTime) {
    this.ticketFirstActionTime = ticketFirstActionTime;
  }

  public void setFirstActionBy(String firstActionBy) {
    this.firstActionBy = firstActionBy;
  }
}
