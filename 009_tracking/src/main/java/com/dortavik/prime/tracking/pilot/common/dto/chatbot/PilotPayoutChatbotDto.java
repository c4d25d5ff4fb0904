/*
 * Carries one pilot's payout state as a mutable Lombok bean: amounts for two phases, the latest
 * status, a Joda DateTime for when each phase was processed, and any hold reason, with builder,
 * getters, setters, toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PilotPayoutChatbotDto {

  private Long pilotId;

  private Integer phase1Amount;

  private Integer phase2Amount;

  private PilotPayoutStatus mostRecentStatus;

  private DateTime phase1ProcessedDate;

  private DateTime phase2ProcessedDate;

  private String payoutHoldReason;

}
