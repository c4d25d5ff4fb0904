package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UnavailabilityResponseDto {

  private Long id;
  private String refId;
  private UnavailabilityRefType refType;
  private DateTime startTime;
  private DateTime endTime;
  private String remarks;
  private UnavailabilityReason unavailabilityReason;
  private UnavailabilityStatus unavailabilityStatus;

}
