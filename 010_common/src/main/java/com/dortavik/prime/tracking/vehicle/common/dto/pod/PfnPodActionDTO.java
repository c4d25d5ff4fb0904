/*
 * Request carrying one approval decision for a list of pod tracking ids under a Pfn: the
 * PodApprovalstatus, its reason, extra comments and who took the action.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PodApprovalstatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PfnPodActionDTO {
  private Long pfnId;
  private List<Long> podTrackingIds;
  private PodApprovalstatus approvalStatus;
  private String approvalReason;
  private String approvalAdditionalComments;
  private String actionTakenBy;
}
