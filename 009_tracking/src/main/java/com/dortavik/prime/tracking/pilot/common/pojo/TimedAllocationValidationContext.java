/*
 * Carries a vehicle-in flag, an ETD, the current time and a buffer value, plus inherited metadata,
 * for a time-based allocation check.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import com.dortavik.prime.tracking.pilot.common.dto.PilotManagementMetadata;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
public class TimedAllocationValidationContext extends PilotManagementPermissionValidationContext {
    private Boolean vehicleIn;
    private DateTime vehicleEtd;
    private DateTime now;
    private Long manualAllocationBuffer;

    /**
     * Unlike the Lombok four-argument constructor, this one also fills the inherited metadata,
     * through its setter because that field is private.
     */
    public TimedAllocationValidationContext(PilotManagementMetadata metadata, Boolean vehicleIn, DateTime vehicleEtd,
                                            DateTime now, Long manualAllocationBuffer) {
        this.vehicleIn = vehicleIn;
        this.vehicleEtd = vehicleEtd;
        this.now = now;
        setMetadata(metadata);
        this.manualAllocationBuffer = manualAllocationBuffer;
    }
}
