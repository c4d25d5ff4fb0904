/*
 * Plain Lombok data holder with getters, setters, a builder and no-arg and all-args constructors,
 * carrying one trip's tracking and journey ids, code, status, closure time, vehicle, client,
 * business type and responsiblePS.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PodToDispatchReportDTO {
    private Long podTrackingId;
    private Long journeyId;
    private String tripCode;
    private String tripStatus;
    /**
     * Boxed Long, so it stays null until set; the time unit is not fixed here.
     */
    private Long closureTime;
    private String vehicleNumber;
    private String clientCode;
    private String businessType;
    private String responsiblePS;
}
