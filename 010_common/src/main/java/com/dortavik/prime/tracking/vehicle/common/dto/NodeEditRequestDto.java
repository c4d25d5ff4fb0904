/*
 * Carries a journey type and id along with vntInId and vntOutId for a node edit request.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class NodeEditRequestDto {
    private JourneyType journeyType;
    private Long journeyId;
    private Long vntInId;
    private Long vntOutId;

    /**
     * This constructor is package-private, so outside this package an instance can only come from
     * the Lombok builder.
     */
    NodeEditRequestDto(JourneyType journeyType, Long journeyId, Long vntInId, Long vntOutId) {
        this.journeyType = journeyType;
        this.journeyId = journeyId;
        this.vntInId = vntInId;
        this.vntOutId = vntOutId;
    }
}
