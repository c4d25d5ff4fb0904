/*
 * A vehicle unavailability as listed back, with flat fields rather than inherited ones: pilot id
 * and name, vehicle number, reference type, Joda start and end, remarks, reason and status. It
 * also carries two lists of UnavailabilityResponseDto, applied and previous, and each entry has
 * its own reference and status.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;

import java.util.List;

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
public class VehicleUnavailabilityResponseDto {

  private Long id;
  private Long pilotId;
  private String pilotName;
  private String vehicleNumber;
  private UnavailabilityRefType refType;
  private DateTime startTime;
  private DateTime endTime;
  private String remarks;
  private UnavailabilityReason unavailabilityReason;
  private UnavailabilityStatus unavailabilityStatus;
  private List<UnavailabilityResponseDto> appliedUnavailabilities;
  private List<UnavailabilityResponseDto> previousUnavailabilities;

}
