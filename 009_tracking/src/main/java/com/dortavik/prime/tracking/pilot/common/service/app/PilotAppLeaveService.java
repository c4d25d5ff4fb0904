/*
 * Contract for pilot leave. It applies, deletes and retimes a leave, and reads history and slot
 * lengths. It computes the leave window for a date and approval probabilities for a region and
 * date range, and turns a leave into an absence.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeavesDto2;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveResponseDTO;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.pojo.LeaveApprovalProbabilityObject;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface PilotAppLeaveService {

	/**
	 * Declares the broad Exception, so callers must catch or rethrow every checked exception.
	 */
	PilotAppLeaveResponseDTO applyNewLeave(User pilot, PilotAppLeaveDTO dto) throws Exception;

	void deleteLeave(Long pilotId, Long leaveId) throws PrimeException;

	PilotAppLeaveDTO updateLeaveTime(Long pilotId, Long leaveId, DateTime startTime,
			DateTime endTIme) throws PrimeException;

	PilotLeavesDto2 getPilotLeaveHistory(User pilot) throws PrimeException;

	/**
	 * Returns the window as a Pair of start and end times derived from one date.
	 */
	Pair<DateTime, DateTime> getLeaveWindow(DateTime leaveDate);

	List<Integer> getSlotLengths(User pilot);

	/**
	 * Result is keyed by Long, one LeaveApprovalProbabilityObject per key, for the region and date
	 * range given.
	 */
	Map<Long,LeaveApprovalProbabilityObject> getProbabilityDistribution(String regionCode,DateTime startDate,DateTime endDate);

	PilotAppLeaveResponseDTO convertLeaveToAbsent(Long pilotId, Long leaveId)
			throws PrimeException;
}
