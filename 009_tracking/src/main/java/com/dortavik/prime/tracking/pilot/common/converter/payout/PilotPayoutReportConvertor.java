/*
 * Holds a static convert method for the payout report DTO, which returns null on every call.
 */
package com.dortavik.prime.tracking.pilot.common.converter.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutReportDto;

public class PilotPayoutReportConvertor {

    public static PilotPayoutReportDto convert() {
        return null;
    }
}
