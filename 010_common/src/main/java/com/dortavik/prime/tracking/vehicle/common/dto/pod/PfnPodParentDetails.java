/*
 * Describes a PFN for display, with its collection node, docket, status and source location, plus
 * the POD child records it groups, in a Lombok bean whose constructor parameter names mirror field
 * order.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PfnStatus;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pfnId", "collectionNodeDetails", "docketId", "pfnStatus", "isPfnActionable", "fromLocation", "podDetailsDtos"})))
@NoArgsConstructor
public class PfnPodParentDetails {

    private Long pfnId;
    private String collectionNodeDetails;
    private String docketId;
    private PfnStatus pfnStatus;
    // A wrapper Boolean, so a missing value stays null instead of defaulting to false.
    private Boolean isPfnActionable;
    private String fromLocation;
    private List<PfnPodChildDetailsDTO> podDetailsDtos;
}
