/*
 * Mutable carrier for a pilot's accept or reject action on a line-haul trip, with Lombok
 * generating getters, setters and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dortavik.prime.tracking.vehicle.common.enums.TripAcceptRejectStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class TripAcceptRejectMetadataDto {

  private Long id;

  private Long lineHaulTripId;

  private String vehicleNumber;

  /**
   * Jackson reads and writes this field under the JSON name pilotTripAction, not status.
   */
  @JsonProperty("pilotTripAction")
  private TripAcceptRejectStatus status;

  private Long pilotId;

  private String pilotName;

  private DateTime eventFiredTimeStamp;

  private DateTime eventExpiredTimeStamp;

  private Long rejectionReasonId;

  private String customRejectionReason;
}
