/*
 * Message sent when a duty ends. It lists per-trip node details and the activity ids that are no
 * longer active.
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

@Setter
@Getter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"tripNodeDetails", "dutyId", "pilotId",
        "inactiveActivityIds"})}))
@NoArgsConstructor
public class DutyEndCashlessEvent {
  // Each entry holds one trip's start time, its active activity ids and a nested round-trip
  // request.
  private List<TripNodeDetailsDto> tripNodeDetails;
  private Long dutyId;
  private Long pilotId;
  private List<Long> inactiveActivityIds;
}
