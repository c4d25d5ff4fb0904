/*
 * Per-trip part of a duty-end event: the trip id, when it started, its active activity ids and the
 * round-trip amount request for it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.cashless;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"tripId", "startTimestamp", "activeActivityIds",
    "roundTripAmountRequestDto"})))
@NoArgsConstructor
public class TripNodeDetailsDto {
  private Long tripId;
  private DateTime startTimestamp;
  // These contrast with the duty-level inactiveActivityIds in DutyEndCashlessEvent.
  private List<Long> activeActivityIds;
  private RoundTripAmountRequestDto roundTripAmountRequestDto;
}
