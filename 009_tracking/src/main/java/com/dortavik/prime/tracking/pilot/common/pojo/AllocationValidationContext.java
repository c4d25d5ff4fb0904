/*
 * Holds two sets of pilot ids and a per-pilot Boolean map alongside the inherited metadata, so an
 * allocation check can read all of it from one object.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import com.dortavik.prime.tracking.pilot.common.dto.PilotManagementMetadata;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class AllocationValidationContext extends PilotManagementPermissionValidationContext {
    private Set<Long> updatePilotIdSet;
    private Set<Long> existingPilotIdSet;
    private Map<Long, Boolean> isTempMap;

    /**
     * Metadata is private in the base class, so it is set through the inherited setter; the Lombok
     * three-argument constructor leaves it null.
     */
    public AllocationValidationContext(PilotManagementMetadata metadata,
                                       Set<Long> updatedPilotIdSet,
                                       Set<Long> existingPilotIdSet,
                                       Map<Long, Boolean> isTempMap) {
        this.updatePilotIdSet = updatedPilotIdSet;
        this.existingPilotIdSet = existingPilotIdSet;
        this.isTempMap = isTempMap;
        setMetadata(metadata);
    }
}
