/*
 * Declares helpers for metrics, penalties and duties used by payout processing.
 * calculatePayoutMetricsForPilot turns a pilot id and a PilotPayoutCalculationInputParamsDto into
 * a PilotPayoutMetricsDto. The penalty report methods return lists of PenaltyReportV2Dto, and one
 * of them takes its data as Long-keyed maps. Time is passed both as epoch-style Long values and as
 * Joda DateTime, depending on the method.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotInactiveDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface PilotPayoutDataProcessingUtilService {

        /**
         * Consumes the same PilotPayoutCalculationInputParamsDto type that
         * PilotPayoutDataProcessingService.getInputParams returns.
         */
        PilotPayoutMetricsDto calculatePayoutMetricsForPilot(Long pilotId, PilotPayoutCalculationInputParamsDto inputParams);

        /**
         * Takes year and month as primitive ints and returns a boxed Integer.
         */
        Integer getMaxDaysInMonth(int year, int month);

        int getTotalNumberOfPenalties(Long pilotId);

        /**
         * Takes a single pilot id together with a list of pilot ids, plus the payout period id.
         */
        List<PenaltyReportV2Dto> getPenaltyReportForDurationForPilot(Long payoutPeriodId, Long pilotId, List<Long> pilotIds);

        /**
         * Every data argument here is a map keyed by Long and passed in a fixed position. Several
         * share the type Map<Long, List<...>>, so callers must keep the order exactly as declared.
         */
        List<PenaltyReportV2Dto> getPenaltyReportForDuration(Long payoutPeriodId, Long pilotId, Map<Long, List<PilotLeave>> pilotLeaves, Map<Long, List<PilotInactiveDto>> pilotInactiveList, Map<Long, User> podUser, Map<Long, List<PilotTrip>> allTripsForPayoutPeriod, Map<Long, List<PilotDuty>> pilotDuties, Map<Long, PilotPenalty> pilotPenaltiesGenerated, Map<Long, List<PilotActivity>> pilotYellowZoneActivitiesForPeriod, Map<Long, PilotDojDto> pilotDojInfo, Map<Long, List<PilotOnBoardingInfoDto>> listOfOnBoardingInfos);

        /**
         * Returns a boxed Boolean. A caller that unboxes the result straight into a condition
         * would throw NullPointerException if an implementation returned null.
         */
        Boolean isNotReported(PilotDuty duty);

        /**
         * Unlike the DateTime-based methods here, the time bounds are Long values. It also takes
         * the trips and pilot ids to filter by.
         */
        List<PilotDuty> getRelevantDutiesBetweenForPilots(Long startTime, Long endTime,
                                                          List<PilotTrip> listPilotTrip, List<Long> pilotIds);

        /**
         * Returns void, so any result must appear through the passed dailyReportList.
         */
        void addNewDutyReport(List<PenaltyReportV2Dto> dailyReportList, PenaltyReportV2Dto penaltyReport);


        /**
         * Takes a reference DateTime and returns a DateTime.
         */
        DateTime getLatestProcessedPayoutDate(DateTime referenceTime);

    /**
     * Takes a pilot id and a Joda DateTime range, and returns a boxed Double.
     */
    Double getTotalRunningKmByPilotId(Long pilotId, DateTime startDate, DateTime endDate);
}
