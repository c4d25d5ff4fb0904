/*
 * Holds the inputs for creating a vehicle dry run (vehicle, scheduled departure, node sequence,
 * duty type and input origin), with Lombok generating accessors, constructors, a builder and
 * toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.pilot.common.dto.NodeSeqDto;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;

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
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class VehicleDryRunCreationDto {

  private String vehicleNumber;
  private DateTime scheduledDepartureTime;
  private List<NodeSeqDto> nodeDtos;
  /**
   * DRYRUN is set only by the no-args constructor; the builder and all-args constructor store
   * whatever is passed, null if omitted.
   */
  private VehicleDutyType dutyType = VehicleDutyType.DRYRUN;
  private InputSource inputSource;
  private String source;
}
