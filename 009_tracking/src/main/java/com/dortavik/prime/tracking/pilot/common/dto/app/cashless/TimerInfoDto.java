/*
 * Mutable holder for a duty id, a Joda DateTime reference timestamp and a duration in
 * milliseconds, with no derived logic.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TimerInfoDto {
  private Long dutyId;
  private DateTime referenceTimestamp;
  private Long timeDurationInMillis;
}
