/*
 * Serializable value holder for one duty's payout: its activity details, payout id and amount,
 * distance, hours, start and completion timestamps, payout components and a last-update timestamp;
 * Lombok supplies accessors, toString, an all-args constructor and a builder, but no no-args
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PayoutComponentDto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
public class PilotPayoutCacheObject implements Serializable {

    /**
     * Fixed so Java serialization can still read stored instances after recompiling.
     */
    private static final long serialVersionUID = 5668810349372764059L;

    private Long dutyId;
    private List<PilotActivityDetailDto> activityDetailDtos;
    private Long pilotPayoutId;
    private Double payoutAmount;
    /**
     * Primitive, unlike the other numbers, so it cannot be null and defaults to 0 when the builder
     * leaves it unset.
     */
    private long cwhCovered;
    private Long distanceDriven;
    private Long dutyHrs;
    private Long dutyStartTimeStamp;
    private Long dutyCompletionTimeStamp;
    private List<PayoutComponentDto> componentDto;
    private Long lastUpdatedTimeStamp;
}
