/*
 * Per-pod row listed under a Pfn: trip code, vehicle number, approval status, document count,
 * whether the pod is actionable and the mandatory image scan state.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.MandatoryImagesStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PodApprovalstatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PfnPodChildDetailsDTO {
  private Long                   podTrackingId;
  private String                 tripCode;
  private String                 vehicleNumber;
  private PodApprovalstatus      podApprovalStatus;
  private Long                   numberOfDocs;
  private Boolean                isPodActionable;
  /**
   * Despite the yes-or-no style name, this holds a MandatoryImagesStatus enum value, not a
   * Boolean.
   */
  private MandatoryImagesStatus  allMandatoryCopiesScanned;
}
