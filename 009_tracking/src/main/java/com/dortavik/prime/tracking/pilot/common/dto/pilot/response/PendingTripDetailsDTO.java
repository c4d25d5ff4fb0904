/*
 * Describes one pending trip: its id, three Joda timestamps (placement, accept/reject request
 * raised, and auto-expiry), and the loading and unloading warehouse cities. Unlike the ticket and
 * unavailability types, it has no ignoreUnknown setting, so the mapper's own configuration decides
 * how unknown properties are handled.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PendingTripDetailsDTO {
  private Long lineHaulTripId;
  private DateTime placementTime;
  private DateTime acceptRejectRequestRaisedTime;
  private DateTime acceptRejectAutoExpiryTime;
  private String loadingClientWarehouseCity;
  private String unloadingClientWarehouseCity;

}
