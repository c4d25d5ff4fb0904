/*
 * Three kinds of alert-ticket change: reopen, metadata update, new ticket.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum AlertTicketChangeType {
  REOPEN,
  METADATA_UPDATE,
  NEW_TICKET
}
