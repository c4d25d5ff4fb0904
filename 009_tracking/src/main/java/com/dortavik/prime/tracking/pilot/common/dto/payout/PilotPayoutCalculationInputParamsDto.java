/*
 * Gathers the inputs for one payout calculation: duty reports for the window and for the previous
 * month, the window's start and end times, its sub-period type and the payout period id. It is
 * built once through the builder and then only read, because it has no setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import org.joda.time.DateTime;

@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"dutyData", "previousMonthDutyData",
                                                                "startTime", "endTime", "subPeriodType",
                                                                "pilotPayoutPeriodId"
                                                               }
)))
public class PilotPayoutCalculationInputParamsDto {

    // Current-month and previous-month duty data are separate lists, so callers fill each one on
    // its own; any builder field left unset is null.
    private List<PilotPayoutDutyReport> dutyData;
    private List<PilotPayoutDutyReport> previousMonthDutyData;
    private DateTime startTime;
    private DateTime endTime;
    private PilotPayoutSubPeriodType subPeriodType;
    private Long pilotPayoutPeriodId;
}
