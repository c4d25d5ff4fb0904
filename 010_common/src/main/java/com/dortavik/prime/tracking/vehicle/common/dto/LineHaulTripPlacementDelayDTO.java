/*
 * Holds one placement-delay record for a journey: its type, reason and additional-reason enums,
 * free-text remarks, the expected placement time, and the creator id and timestamp.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PlacementAssuranceDelayAdditionalReason;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PlacementAssuranceDelayReason;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LineHaulTripPlacementDelayDTO {

  private Long id;
  private Long journeyId;
  private JourneyType journeyType;
  private PlacementAssuranceDelayReason reason;
  private PlacementAssuranceDelayAdditionalReason additionalReason;
  private String remarks;
  private DateTime expectedPlacementTime;
  private Long createdById;
  private DateTime createdTimestamp;


}
