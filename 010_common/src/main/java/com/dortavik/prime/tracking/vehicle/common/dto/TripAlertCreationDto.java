/*
 * Immutable, builder-made request to create a trip alert; the two with-methods return new copies
 * that change only the stoppage or accept/reject link and leave this instance untouched.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.enums.TripAlertType;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Builder
@Getter
@ToString
public class TripAlertCreationDto {

  private Long tripId;
  private TripAlertType type;

  private AlertDetails details;

  private String vehicleNumber;
  private Long pilotId;
  private String vendorCode;

  private Long stoppageAlertId;
  private Long acceptRejectId;

  /**
   * Copies every field but sets stoppageAlertId and takes details' copy carrying the stoppage
   * start time, so details must be non-null here or a NullPointerException follows.
   */
  public TripAlertCreationDto withStoppage(Long stoppageAlertId, DateTime stoppageStartTime) {
    return TripAlertCreationDto.builder()
        .tripId(tripId)
        .type(type)
        .details(details.withStoppageStartTime(stoppageStartTime))
        .vehicleNumber(vehicleNumber)
        .pilotId(pilotId)
        .vendorCode(vendorCode)
        .stoppageAlertId(stoppageAlertId)
        .acceptRejectId(acceptRejectId)
        .build();
  }

  /**
   * Same copy but swaps only acceptRejectId; the same details object is shared.
   */
  public TripAlertCreationDto withAcceptRejectId(Long acceptRejectId) {
    return TripAlertCreationDto.builder()
        .tripId(tripId)
        .type(type)
        .details(details)
        .vehicleNumber(vehicleNumber)
        .pilotId(pilotId)
        .vendorCode(vendorCode)
        .stoppageAlertId(stoppageAlertId)
        .acceptRejectId(acceptRejectId)
        .build();
  }

}
