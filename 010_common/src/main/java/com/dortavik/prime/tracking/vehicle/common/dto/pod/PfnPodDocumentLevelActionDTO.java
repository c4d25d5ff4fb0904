/*
 * Holds one approval decision on a PFN's POD documents, combining the chosen status, the reason,
 * comments and actor with a list of per-document receipt flags, all exposed through Lombok
 * accessors and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PodApprovalstatus;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pfnId", "podTrackingId", "approvalStatus", "pfnPodDocumentReceivedDTOList", "approvalReason",
    "approvalAdditionalComments", "actionTakenBy"})))
@NoArgsConstructor
public class PfnPodDocumentLevelActionDTO {

    private Long pfnId;
    private Long podTrackingId;
    private PodApprovalstatus approvalStatus;
    // Each entry pairs one document tracking id with its received flag, so the list states receipt
    // for individual documents rather than for the PFN as a whole.
    private List<PfnPodDocumentReceivedDTO> pfnPodDocumentReceivedDTOList;
    private String approvalReason;
    private String approvalAdditionalComments;
    private String actionTakenBy;
}
