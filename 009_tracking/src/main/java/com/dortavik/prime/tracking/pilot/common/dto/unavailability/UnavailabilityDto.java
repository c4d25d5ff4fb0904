/*
 * One unavailability period: a referenced record id and its type, start and end times, free-text
 * remarks and a reason. It is built through the Lombok builder or the all-args constructor, and
 * has getters but no setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.unavailability;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@ToString
@AllArgsConstructor
@Builder
public class UnavailabilityDto {

  private String refId;

  private UnavailabilityRefType refType;

  private DateTime startTime;

  private DateTime endTime;

  private String remarks;

  private UnavailabilityReason unavailabilityReason;

}
