/*
 * Holds a single penalty for the app, linked to a pilot and optionally to a duty or trip, with its
 * type, amount and creation time.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class PilotAppPenaltyDTO {

  private Long id;
  private Long pilotId;
  private Long pilotDutyId;
  private Long pilotTripId;
  private PenaltyType type;
  private Double amount;
  private DateTime createdAt;
}
