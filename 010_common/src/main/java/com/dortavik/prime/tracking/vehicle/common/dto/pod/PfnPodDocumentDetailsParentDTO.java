/*
 * Carries one PFN's dispatch details, its trip, its per-document child list and the latest
 * approval action as a mutable bean, using Lombok to generate every accessor plus an empty and a
 * full constructor; the PFN and POD tracking ids let it be matched back to those records.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PodApprovalstatus;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pfnId", "podTrackingId", "tripCode", "pfnDispatchTimeStamp", "pfnDispatchedBy", "tripEndDateTimeStamp",
    "pfnPodDocumentDetailsChildDTOList", "approvalStatus", "actionReason", "actionAdditionalReason", "actionTakenBy", "actionTimeStamp"})))
public class PfnPodDocumentDetailsParentDTO {

  private Long pfnId;
  private Long podTrackingId;
  private String tripCode;
  private DateTime pfnDispatchTimeStamp;
  private String pfnDispatchedBy;
  private DateTime tripEndDateTimeStamp;
  private List<PfnPodDocumentDetailsChildDTO> pfnPodDocumentDetailsChildDTOList;
  private PodApprovalstatus approvalStatus;
  private String actionReason;
  private String actionAdditionalReason;
  private String actionTakenBy;
  private DateTime actionTimeStamp;
}
