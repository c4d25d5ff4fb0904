/*
 * Ticket outcomes of an e-way bill: open, incorrect loading, none, closed.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum EWayBillGeneratedTicketType {
  TICKET_OPEN,
  INCORRECT_LOADING,
  NO_TICKET,
  TICKET_CLOSED
}
