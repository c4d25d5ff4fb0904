/*
 * Copies each field of a pilot payout metrics model one to one into a new metrics DTO through the
 * DTO's builder. It does no computation, defaulting or unit change, so the millisecond totals, day
 * limits, counts and penalties keep their values.
 */
package com.dortavik.prime.tracking.pilot.common.converter.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;

public class PilotPayoutMetricsConvertor {

    /**
     * Static and stateless, so callers need no instance. A null argument throws
     * NullPointerException on the first getter call, before any DTO is built.
     */
    public static PilotPayoutMetricsDto convert(PilotPayoutMetrics pilotPayoutMetrics){
        PilotPayoutMetricsDto  pilotPayoutMetricsDto = PilotPayoutMetricsDto.builder()
                .pilotId(pilotPayoutMetrics.getPilotId())
                .totalOnDutyTimeInMillis(pilotPayoutMetrics.getTotalOnDutyTimeInMillis())
                .totalOnRestTimeInMillis(pilotPayoutMetrics.getTotalOnRestTimeInMillis())
                .totalOnLeaveTimeInMillis(pilotPayoutMetrics.getTotalOnLeaveTimeInMillis())
                .totalInActiveTimeInMillis(pilotPayoutMetrics.getTotalInActiveTimeInMillis())
                .totalPayDaysInMillis(pilotPayoutMetrics.getTotalPayDaysInMillis())
                .totalMaxPeriodDaysInMillis(pilotPayoutMetrics.getTotalMaxPeriodDaysInMillis())
                .maxDaysInMonth(pilotPayoutMetrics.getMaxDaysInMonth())
                .leavesAllowed(pilotPayoutMetrics.getLeavesAllowed())
                .totalDuties(pilotPayoutMetrics.getTotalDuties())
                .totalTrips(pilotPayoutMetrics.getTotalTrips())
                .totalNotConfirmedPenalty(pilotPayoutMetrics.getTotalNotConfirmedPenalty())
                .totalNotReportedPenalty(pilotPayoutMetrics.getTotalNotReportedPenalty())
                .build();
        return pilotPayoutMetricsDto;
    }
}
