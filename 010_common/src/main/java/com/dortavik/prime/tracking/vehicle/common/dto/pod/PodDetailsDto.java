/*
 * Carries one trip's POD summary: trip and vehicle identity, closure and acknowledgement details,
 * document counts both overall and per loading, touching and unloading stage, plus approval and
 * PFN status. Lombok generates getters, setters, toString, a builder and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PODPfnStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PodApprovalstatus;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodDetailsDto {

  private String tripCode;
  private String vehicleNumber;
  private Long podTrackingId;
  private DateTime closedTimestamp;
  private String responsibleHub;
  private Boolean isAcknowledged;
  private String acknowledgedBy;
  private DateTime acknowledgeTime;
  private Long journeyId;
  private TripStatus tripStatus;
  /**
   * Counts are boxed Longs, so an unset count is null rather than zero; nothing here checks that
   * the per-stage counts add up to the totals.
   */
  private Long pendingDocs;
  private Long uploadedDocs;
  private Long approvedDocs;
  private Long totalDocs;
  private PodApprovalstatus podApprovalstatus;
  private DateTime lastUpdatedTimeStamp;
  private PODPfnStatus podPfnStatus;
  private String podUnableToDispatchReasonIfApplicable;
  private Long pendingLoadingDocs;
  private Long pendingTouchingDocs;
  private Long pendingUnloadingDocs;
  private Long approvedLoadingDocs;
  private Long approvedTouchingDocs;
  private Long approvedUnloadingDocs;
  private Long totalLoadingDocs;
  private Long totalTouchingDocs;
  private Long totalUnloadingDocs;
}
