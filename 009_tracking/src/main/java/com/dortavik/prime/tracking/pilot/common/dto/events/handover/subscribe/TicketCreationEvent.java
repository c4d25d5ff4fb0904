/*
 * Inbound message tying a ticket to a handover with the ticket's id, status, URL, type and last
 * updater; Jackson builds it through the default constructor and setters, ignoring unknown
 * properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.dto.BasePubSubDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class TicketCreationEvent extends BasePubSubDto{

  private Long    handOverId;

  private Long    ticketId;

  private String  ticketStatus;

  private String  ticketUrl;

  private String  ticketType;

  private String  lastUpdatedBy;

}
