/*
 * Holds the details of a pilot accepting or rejecting a line-haul trip, with event fire and expiry
 * times and rejection reason fields. It exposes getters only, so values are set through the
 * builder or the package-private constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "lineHaulTripId",
    "vehicleNumber", "pilotTripAction", "pilotId", "pilotName", "eventFiredTimeStamp", "eventExpiredTimeStamp",
    "rejectionReasonId", "customRejectionReason"})))
public class TripAcceptRejectMetadataDto {
  private Long id;
  private Long lineHaulTripId;
  private String vehicleNumber;
  private PilotTripAction pilotTripAction;
  private Long pilotId;
  private String pilotName;
  private DateTime eventFiredTimeStamp;
  private DateTime eventExpiredTimeStamp;
  private Long rejectionReasonId;
  private String customRejectionReason;
}
