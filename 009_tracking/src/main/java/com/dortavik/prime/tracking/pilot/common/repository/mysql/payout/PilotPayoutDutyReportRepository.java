/*
 * Reads active duty reports by payout period, sub-period and pilot, by duty ids, or by overlap
 * with a time range.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface  PilotPayoutDutyReportRepository extends JpaRepository<PilotPayoutDutyReport, Long> {
	List<PilotPayoutDutyReport> findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndIsActiveTrue(
			Long pilotPayoutPeriodId,
			PilotPayoutSubPeriodType subPeriodType, Long pilotId);

	/**
	 * Adds an exact pilotState match to the single-pilot period query above.
	 */
	List<PilotPayoutDutyReport> findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndPilotStateAndIsActiveTrue(
			Long pilotPayoutPeriodId,
			PilotPayoutSubPeriodType subPeriodType,
			Long pilotId,
			PilotPayoutDutyState status
		);

	/**
	 * Keeps reports whose modified window overlaps the range: modifiedEnd > modifiedStartDate and
	 * modifiedStart < modifiedEndDate. Both are strict, so a report ending exactly at
	 * modifiedStartDate is excluded.
	 */
	List<PilotPayoutDutyReport> findByModifiedEndTimestampGreaterThanAndModifiedStartTimestampLessThanAndIsActiveTrue(
		DateTime modifiedStartDate, DateTime modifiedEndDate);

	List<PilotPayoutDutyReport> findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(
			Long pilotPayoutPeriodId,
			PilotPayoutSubPeriodType subPeriodType);

	List<PilotPayoutDutyReport> findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveTrue(
		Long pilotPayoutPeriodId,
		PilotPayoutSubPeriodType subPeriodType
		,List<Long> pilotIds);

	/**
	 * Looks up by duty id alone, with no period or sub-period filter.
	 */
	List<PilotPayoutDutyReport> findByPilotDutyIdInAndIsActiveTrue(
			List<Long> pilotDutyIds);
}
