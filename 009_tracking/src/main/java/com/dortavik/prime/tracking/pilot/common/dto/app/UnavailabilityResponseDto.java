package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An unavailability as listed back: the common fields of UnavailabilityDto with its reference and
 * status.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class UnavailabilityResponseDto extends UnavailabilityDto {

  private String refId;
  private UnavailabilityRefType refType;
  private UnavailabilityStatus unavailabilityStatus;

}
