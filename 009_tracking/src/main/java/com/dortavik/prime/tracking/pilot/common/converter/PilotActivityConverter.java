/*
 * Turns pilot activity records into the two DTO shapes used by the pilot app and by other callers.
 * The app path computes a target reaching time by adding the route's median TAT, its allowed UNS
 * and one fuel buffer per active fuel-pump plan stop to the activity's start, taking these figures
 * from the median TAT and activity plan services. The general DTO path copies timestamps and ids,
 * looks up readable node names through the node service and works out whether the activity has
 * started.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityDTO;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.incentive.MedianTatService;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * A convertor to convert {@link PilotActivity} object to
 * {@link PilotAppActivityDTO} objects.
 */
@Component
public class PilotActivityConverter {

	private static final Logger log = LoggerFactory.getLogger(PilotActivityConverter.class);
	/**
	 * Turns start and end node type and id into display strings for convertToDto.
	 */
	@Autowired
	private PrimeNodeService primeNodeService;

	/**
	 * Supplies the median TAT and allowed UNS between an activity's start and end nodes.
	 */
	@Autowired
	private MedianTatService medianTatService;
	/**
	 * Supplies the active plans whose fuel-pump stops set the fuel waiting buffer.
	 */
	@Autowired
	private ActivityPlanService activityPlanService;

	/**
	 * It'll convert pilot activity in pilot app dto. And will also calculate
	 * the target reaching time from the median TAT, the allowed UNS, the fuel
	 * pump waiting time and the start timestamp.
	 * 
	 * @param activity
	 * @return {@link PilotAppActivityDTO}
	 */
	public PilotAppActivityDTO convert(PilotActivity activity) {
		PilotAppActivityDTO activityDTO = new PilotAppActivityDTO();
		activityDTO.setId(activity.getId());
		activityDTO.setType(activity.getActivityType());
		activityDTO.setVehicleNumber(activity.getVehicleNumber());
		activityDTO.setComments(activity.getComments());
		// Both durations are looked up by the same start and end node pair and are added to the
		// fuel wait when the target time is built below.
		Long tat = medianTatService.getMedianTatInMillis(activity.getStartNode(), activity.getEndNode());
		Long uns = medianTatService.getUnsInMillis(activity.getStartNode(), activity.getEndNode());
		Long fuelPumpWaitingTime = getFuelPumpWaitingTimeInMillis(activity);
		activityDTO.setFuelPumpWaitingTimeInMillis(fuelPumpWaitingTime);
		activityDTO.setAllowedUnsInMillis(uns);
		// Activities already in progress or completed count from the actual start, and every other
		// status counts from the expected start. Example: a TAT of 3,600,000 ms, a UNS of 600,000
		// ms and no fuel-pump plans put the target 4,200,000 ms, or 70 minutes, after that start.
		if (activity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)
				|| activity.getActivityStatus().equals(ActivityStatus.COMPLETED)) {
			activityDTO.setTargetReachingTime(new DateTime(tat + uns + fuelPumpWaitingTime + activity.getActualStartTimestamp().getMillis()));
		} else {
			activityDTO.setTargetReachingTime(new DateTime(tat + uns + fuelPumpWaitingTime + activity.getExpectedStartTimestamp().getMillis()));
		}

		activityDTO.setExpectedStartTime(activity.getExpectedStartTimestamp());
		activityDTO.setExpectedCompletionTime(activity.getExpectedCompletionTimestamp());
		activityDTO.setStatus(activity.getActivityStatus());
		return activityDTO;
	}

	/**
	 * Counts the activity's active plans whose node type is FUEL_PUMP and multiplies that count by
	 * the fuel buffer constant, so three such stops give three buffers; a null activity or no
	 * active plans gives 0.
	 */
	private Long getFuelPumpWaitingTimeInMillis(PilotActivity pilotActivity) {
		if (pilotActivity != null) {
			final List<PilotActivityPlan> activityPlans = activityPlanService.findAllActivePlanByPilotActivityId(pilotActivity.getId());
			if (!CollectionUtils.isEmpty(activityPlans)) {
				long fuelPumpCount = activityPlans.stream().filter(activityPlan -> NodeType.FUEL_PUMP.equals(activityPlan.getNodeType())).count();
				return fuelPumpCount * PilotAppConstants.FUEL_TIME_BUFFER.intValue();
			}
		}
		return 0l;
	}

	/**
	 * A convertor to convert {@link PilotActivity} object to
	 * {@link PilotActivityDto} objects.
	 * 
	 * @param pilotActivity
	 * @return {@link PilotActivityDto}
	 */
	public PilotActivityDto convertToDto(PilotActivity pilotActivity) {
		PilotActivityDto pilotActivityDto = new PilotActivityDto();
		pilotActivityDto.setActivityId(pilotActivity.getId());
		pilotActivityDto.setActivityType(pilotActivity.getActivityType());
		pilotActivityDto.setActualCompletionTime(pilotActivity.getActualCompletionTime());
		pilotActivityDto.setExpectedCompletionTime(pilotActivity.getExpectedCompletionTimestamp());
		pilotActivityDto.setExpectedStartTime(pilotActivity.getExpectedStartTimestamp());
		pilotActivityDto.setActualStartTime(pilotActivity.getActualStartTimestamp());
        pilotActivityDto.setManualStartTime(pilotActivity.getManualStartTimestamp());
        pilotActivityDto.setManualCompletionTime(pilotActivity.getManualCompletionTimestamp());
		// The start node's name, type and id are filled in only when a start node id exists, and
		// otherwise stay unset; the end node below follows the same rule.
		if (pilotActivity.getStartNodeId() != null) {
			pilotActivityDto.setStartNode(
					primeNodeService.getDisplayStringFromTypeAndId(pilotActivity.getStartNodeType(), pilotActivity.getStartNodeId()));
			pilotActivityDto.setStartNodeType(pilotActivity.getStartNodeType());
			pilotActivityDto.setStartNodeId(pilotActivity.getStartNodeId());
		}
		if (pilotActivity.getEndNodeId() != null) {
			pilotActivityDto
					.setEndNode(primeNodeService.getDisplayStringFromTypeAndId(pilotActivity.getEndNodeType(), pilotActivity.getEndNodeId()));
			pilotActivityDto.setEndNodeType(pilotActivity.getEndNodeType());
			pilotActivityDto.setEndNodeId(pilotActivity.getEndNodeId());
		}
		pilotActivityDto.setVehicleNumber(pilotActivity.getVehicleNumber());
		pilotActivityDto.setStatus(pilotActivity.getActivityStatus());
		// An activity counts as started once it was scanned at start, or when its status is
		// IN_PROGRESS or COMPLETED; otherwise hasStarted is never set here and keeps the DTO's
		// default.
		if (pilotActivity.getScannedAtStart() == Boolean.TRUE) {
			pilotActivityDto.setHasStarted(true);
		} else if (pilotActivity.getActivityStatus() == ActivityStatus.IN_PROGRESS
				|| pilotActivity.getActivityStatus() == ActivityStatus.COMPLETED) {
			pilotActivityDto.setHasStarted(true);
		}
		pilotActivityDto.setDrivingPilot(pilotActivity.getDrivingPilot());
		pilotActivityDto.setPilotTripId(pilotActivity.getPilotTripId());
		pilotActivityDto.setCreatedBy(pilotActivity.getCreatedBy());
		return pilotActivityDto;
	}
}
