/*
 * A trimmed unavailability carrying only its start and end times and its status, as listed in
 * UnavailabilityBlockedResponseDto; made through Lombok's builder or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnavailabilityLiteResponseDto {

  private DateTime startTime;
  private DateTime endTime;
  private UnavailabilityStatus status;

}
