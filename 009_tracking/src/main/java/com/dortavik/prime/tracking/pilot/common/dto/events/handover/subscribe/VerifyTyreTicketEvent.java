/*
 * Inbound message pairing a vehicle number with a ticket id; it extends BasePubSubDto like the
 * other subscribed events, and unknown JSON properties are ignored during parsing.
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
public class VerifyTyreTicketEvent extends BasePubSubDto {

  private String vehicleNumber;
  private Long   ticketId;

}
