/*
 * Describes one dashboard row for a POD awaiting dispatch. It can be made with the builder or
 * either Lombok constructor, or copied from a PodDetailsDto.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PODPfnStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Reordering the fields changes the parameter order of the generated all-args constructor, and
 * positional callers depend on that order.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PodToDispatchDetailsDTO {
  private Long podTrackingId;
  private String tripCode;
  private String vehicleNumber;
  private String responsibleHub;
  private DateTime lastUpdatedTimeStamp;
  private PODPfnStatus podPfnStatus;
  private String podRejectionReasonToShowOnDashboard;
  private Long totalDocs;
  private Long pfnId;
  private String sourceLocation;
  private String fromLocation;
  private List<String> actionLogs;
  private String podUnableToDispatchReasonIfApplicable;

  /**
   * Copies only seven fields from the given PodDetailsDto. podPfnStatus, the rejection reason,
   * pfnId, both locations and actionLogs stay null until set. A null argument throws
   * NullPointerException.
   */
  public PodToDispatchDetailsDTO(PodDetailsDto podDetailsDto){
    this.podTrackingId = podDetailsDto.getPodTrackingId();
    this.tripCode = podDetailsDto.getTripCode();
    this.vehicleNumber = podDetailsDto.getVehicleNumber();
    this.responsibleHub = podDetailsDto.getResponsibleHub();
    this.lastUpdatedTimeStamp = podDetailsDto.getLastUpdatedTimeStamp();
    this.podUnableToDispatchReasonIfApplicable = podDetailsDto.getPodUnableToDispatchReasonIfApplicable();
    this.totalDocs = podDetailsDto.getTotalDocs();
  }

}
