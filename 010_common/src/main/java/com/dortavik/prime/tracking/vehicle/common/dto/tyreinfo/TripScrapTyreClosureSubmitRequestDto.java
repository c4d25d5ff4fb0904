/*
 * Carries one tyre's scrap-closure submission: its serial number and an optional changed serial,
 * whether the rim is included, the actions for tyre and rim, and a status.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.tyreinfo;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Setter
public class TripScrapTyreClosureSubmitRequestDto {

    /**
     * Marked required for Jackson, as are both PseAction fields; the remaining fields may be
     * absent and stay null.
     */
    @JsonProperty(required = true)
    private String serialNumber;

    private String changedSerialNumber;

    private Boolean isRimIncluded;

    @JsonProperty(required = true)
    private PseAction pseTyreAction;

    @JsonProperty(required = true)
    private PseAction pseRimAction;

    private Boolean checkForAttachedVehicle;

    private ScrapTyreClosureResponseEnum status;
}
