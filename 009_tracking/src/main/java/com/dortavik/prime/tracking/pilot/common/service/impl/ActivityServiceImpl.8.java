package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.InOutDrivingActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActivityCommonDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleContextInfo;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PilotActivityCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityCreationService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ActivityServiceImpl implements ActivityService {

	private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

	@Autowired
	public PilotActivityRepository pilotActivityRepository;

	@Autowired
	public ActivityPlanService activityPlanService;

	@Autowired
	private DutyService dutyService;

	@Autowired
	private ActivityCreationService activityCreationService;

	@Autowired
	private UserService userService;

	@Autowired
	private VehicleTrackingTriggerService vehicleTrackingTriggerService;

	@Autowired
	private PilotActivityCustomRepository pilotActivityCustomRepository;

	@Autowired
	private VehicleInternalService vehicleInternalService;

	@Autowired
	private PilotPoolCacheService pilotPoolCacheService;

	@Autowired
	private DutyActionValidation dutyActionValidation;

	@Override
	public DetentionType getCwhActivityType(Long vntId) {
		log.info("getCwhActivityType detention type to be found for vnt {}", vntId);
		DetentionType detentionType = null;
		List<VehicleNodeTrackingIdJourneyIdDto> journeyIdMappings = vehicleInternalService
				.getVehicleNodeTrackingJourneyIdMappings(Collections.singletonList(vntId));
		if (!CollectionUtils.isEmpty(journeyIdMappings)) {
			if (journeyIdMappings.get(0).getJourneyType().equals(JourneyType.NON_TRIP)) {
				log.info("getCwhActivityType non trip vnt {}", vntId);
				VehicleNodeTrackingDto vntInfo = vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
				log.info("getCwhActivityType non trip vntInfo {}", vntInfo);

				// On a non-trip journey a warehouse node means UNLOADING; anything else, including
				// missing tracking info, falls back to LOADING.
				if (vntInfo != null && NodeType.CLIENT_WAREHOUSE.equals(vntInfo.getNodeType()))
					detentionType = DetentionType.UNLOADING;
				else
					detentionType = DetentionType.LOADING;
			} else {
				log.info("getCwhActivityType  trip vnt {}", vntId);
				LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService
						.lookupTripDtoForTripId(journeyIdMappings.get(0).getJourneyType(), journeyIdMappings.get(0).getJourneyId());
				log.info("getCwhActivityType linehaulTripDto {}", linehaulTripDto);

				if (linehaulTripDto == null) {
					log.error("PILOT DUTY ERROR: Null value while getting cwh activity type for vnt id {}", vntId);
				} else {
					// An empty node list gives Integer.MAX_VALUE, which no real stop sequence
					// matches.
					Integer maxStopSequence = linehaulTripDto.getNodeList()
							.stream()
							.map(VehicleNodeTrackingDto::getStopSequence)
							.max(Integer::compareTo)
							.orElse(Integer.MAX_VALUE);
					List<VehicleNodeTrackingDto> vntIdDto = linehaulTripDto.getNodeList().stream()
							.filter(x -> x.getId().equals(vntId))
							.collect(Collectors.toList());
					log.info("getCwhActivityType vntIdDto {}", vntIdDto);
					if (!CollectionUtils.isEmpty(vntIdDto) && vntIdDto.get(0).getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
						// Stop 0 is checked before the last stop, so a one-stop trip at sequence 0
						// is LOADING. For sequences 0..3, stop 0 is LOADING, 3 is UNLOADING, and 1
						// and 2 are TOUCHING.
						if (vntIdDto.get(0).getStopSequence().equals(0))
							detentionType = DetentionType.LOADING;
						else if (vntIdDto.get(0).getStopSequence().equals(maxStopSequence))
							detentionType = DetentionType.UNLOADING;
						else
							detentionType = DetentionType.TOUCHING;
					}
				}
			}
		}
		return detentionType;
	}

	@Override
	public Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> getDetentionTypeForPilotTrip(List<Long> activityIds) {
		Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> retVal = new HashSet<>();
		List<PilotActivityPlan> activityPlanList = activityPlanService
			.findAllActivePlanByPilotActivityIdIn(activityIds)
			.stream()
			.filter(x -> x.getVehicleNodeTrackingId() != null)
			.collect(Collectors.toList());
		List<Long> vntIdList = activityPlanList.stream()
				.map(PilotActivityPlan::getVehicleNodeTrackingId)
				.collect(Collectors.toList());
		List<VehicleNodeTrackingIdJourneyIdDto> vntIdJourneyIdDtos = vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(vntIdList);
		if(CollectionUtils.isEmpty(vntIdJourneyIdDtos)){
			log.error("Getting vntIdJourneyIdDtos {}", vntIdJourneyIdDtos);
			return retVal;
		}
		// Each vnt id may appear only once in the mappings, since Collectors.toMap throws
		// IllegalStateException on a repeated key.
		Map<Long, VehicleNodeTrackingIdJourneyIdDto> vntToJourneyIdDtoMap = vntIdJourneyIdDtos.stream().collect(Collectors.toMap(VehicleNodeTrackingIdJourneyIdDto::getVehicleNodeTrackingId, x -> x));
		// Trip ids are made distinct so each trip is looked up once, however many plans point at
		// it.
		List<Long> vehicleTripIdList = vntIdJourneyIdDtos.stream()
				.filter(x -> x.getJourneyType().equals(JourneyType.TRIP))
				.map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId)
				.distinct()
				.collect(Collectors.toList());
		for (Long vehicleJourneyId : vehicleTripIdList) {
			LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService.lookupTripDtoForTripId(JourneyType.TRIP, vehicleJourneyId);
			if (linehaulTripDto != null) {
				List<VehicleNodeTrackingDto> nodeList = linehaulTripDto.getNodeList();
				Integer maxStopSequence = nodeList.stream()
						.map(VehicleNodeTrackingDto::getStopSequence)
						.max(Integer::compareTo)
						.orElse(Integer.MAX_VALUE);
				Integer maxStartSequence = 0;
				log.info("MAX STOP SEQUENCE is {}", maxStopSequence);
				// The loading warehouse is the last visit to the warehouse at stop sequence 0.
				// With node A at sequences 0 and 1 and B at 2, maxStartSequence becomes 1. If no
				// warehouse sits at sequence 0, it stays 0 and loadingCwh ends up null.
				Long  firstStopSequenceNode = nodeList.stream()
						.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
						.filter(x -> x.getStopSequence().equals(0))
						.map(VehicleNodeTrackingDto::getNodeId)
						.findFirst()
						.orElse(null);
				if(firstStopSequenceNode != null) {
					 maxStartSequence = nodeList.stream()
							.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
							.filter(x -> x.getNodeId().equals(firstStopSequenceNode))
							.map(VehicleNodeTrackingDto::getStopSequence)
							.max(Integer::compareTo)
							.orElse(null);
				}
				log.info("MAX START SEQUENCE IS {}", maxStartSequence);
				Integer finalMaxStartSequence = maxStartSequence;
				VehicleNodeTrackingDto loadingCwh = nodeList.stream()
						.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
						.filter(x -> x.getStopSequence().equals(finalMaxStartSequence))
						.findFirst()
						.orElse(null);
				VehicleNodeTrackingDto unLoadingCwh = nodeList.stream()
						.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
						.filter(x -> x.getStopSequence().equals(maxStopSequence))
						.findFirst()
						.orElse(null);
				for (PilotActivityPlan pilotActivityPlan : activityPlanList) {
					if (vntToJourneyIdDtoMap.containsKey(pilotActivityPlan.getVehicleNodeTrackingId()) &&
							vntToJourneyIdDtoMap.get(pilotActivityPlan.getVehicleNodeTrackingId()).getJourneyType().equals(JourneyType.TRIP) &&
							vntToJourneyIdDtoMap.get(pilotActivityPlan.getVehicleNodeTrackingId()).getJourneyId().equals(vehicleJourneyId)) {
							// Plans are matched by node, not by vnt, so every visit to the loading
							// node counts as LOADING. Loading is checked first, so a warehouse
							// that is both first and last is reported as LOADING.
							if (loadingCwh != null && pilotActivityPlan.getNode().equals(loadingCwh.getNode()))
								retVal.add(new com.dortavik.prime.tracking.pilot.common.util.Pair<>(DetentionType.LOADING,
										pilotActivityPlan.getVehicleNodeTrackingId()));
							else if (unLoadingCwh != null && pilotActivityPlan.getNode().equals(unLoadingCwh.getNode()))
								retVal.add(new com.dortavik.prime.tracking.pilot.common.util.Pair<>(DetentionType.UNLOADING,
										pilotActivityPlan.getVehicleNodeTrackingId()));
							else if (loadingCwh != null && unLoadingCwh != null && pilotActivityPlan.getNode().getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
								retVal.add(new com.dortavik.prime.tracking.pilot.common.util.Pair<>(DetentionType.TOUCHING,
										pilotActivityPlan.getVehicleNodeTrackingId()));
					}
				}
			}
		}
		return retVal;
	}

	@Override
	public Boolean isCwhDutyChargeToBePaid(List<PilotActivity> allReqPilotActivities) {
		List<Long> activityIds = allReqPilotActivities
				.stream()
				.map(PilotActivity::getId)
				.collect(Collectors.toList());
		Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> detentionTypeForPilotTrip = getDetentionTypeForPilotTrip(activityIds);
		if (!CollectionUtils.isEmpty(detentionTypeForPilotTrip)) {
			List<Long> loadingUnloadingVntIds = detentionTypeForPilotTrip.stream()
					.filter(x -> !x.getKey().equals(DetentionType.TOUCHING))
					.map(com.dortavik.prime.tracking.pilot.common.util.Pair::getValue)
					.collect(Collectors.toList());
			log.info("VntIds of Loading and Unloading are {}", loadingUnloadingVntIds);
			if (!CollectionUtils.isEmpty(loadingUnloadingVntIds)) {
				Map<Long, VehicleContextInfo> vehicleInformationByVntIds = vehicleTrackingTriggerService.getVehicleInformationByVntIds(loadingUnloadingVntIds);
				if (!CollectionUtils.isEmpty(vehicleInformationByVntIds)) {
					List<VehicleContextInfo> vehicleContextInfos = vehicleInformationByVntIds.values()
							.stream()
							.filter(x -> !Constants.RZM_CLIENT_CODES.contains(x.getClientCode()))
							.collect(Collectors.toList());
					return !CollectionUtils.isEmpty(vehicleContextInfos);
				}
			}
		}
		return false;
	}

	@Override
	public Boolean isdoneMtrfDuty(List<PilotActivity> allReqPilotActivities) {
		List<PilotActivityPlan> activityPlanList = activityPlanService
				.findAllActivePlanByPilotActivityIdIn(allReqPilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList()))
				.stream()
				.filter(x -> x.getVehicleNodeTrackingId() != null)
				.collect(Collectors.toList());
		List<Long> vntIdList = activityPlanList.stream()
				.map(PilotActivityPlan::getVehicleNodeTrackingId)
				.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(vntIdList)) {
			Map<Long, VehicleContextInfo> vehicleInformationByVntIds = vehicleTrackingTriggerService.getVehicleInformationByVntIds(vntIdList);
			if (!CollectionUtils.isEmpty(vehicleInformationByVntIds)) {
				// Vehicles without a client code are ignored. allMatch on an empty stream is true,
				// so if every code is null the duty counts as MTRF.
				return vehicleInformationByVntIds.values().stream().filter(code -> code.getClientCode() != null)
						.allMatch(x -> x.getClientCode().equals("MTRF"));
			}
		}
		// False when no plan carries a vnt or no vehicle info comes back.
		return false;
	}

	@Override
	public void createDryRunWovFromDryRunRequestDto(PilotDryRunRequestDto requestDto) {
		log.info("createDryRunWovFromDryRunRequestDto request {}", requestDto);
		// The start time is set once on the request, so every pilot in the loop shares the same
		// report time.
		requestDto.setStartTime(DateTime.now().plus(AllocationEnums.REPORT_TIME_IN_MILLIS));
		for (PilotDto pilotDto : requestDto.getPilots()) {
			log.info("generating for pilot {}", pilotDto.getId());
			dutyActionValidation.validateDutyCreationPermission(pilotDto.getId());
			PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotDto.getId());
			// A new duty is created only when the pilot has none or the latest one is completed;
			// otherwise the open duty is reused.
			if (latestDuty == null || latestDuty.getDutyState().equals(PilotDutyState.COMPLETED))
				dutyService.createDutyAndSendNotifications(requestDto.getStartTime(), pilotDto.getId(), requestDto.getStartNode());
			DryRunWOVCreationDto creationDto = DryRunWOVCreationDto.builder()
					.pilotId(pilotDto.getId())
					.startNode(requestDto.getStartNode())
					.endNode(requestDto.getEndNode())
					.startTime(requestDto.getStartTime())
					.build();
			activityCreationService.createDryRunWithoutVehicle(creationDto);
			// The cache is refreshed after the dry run is created so it sees the new activity.
			pilotPoolCacheService.update(pilotDto.getId());
		}

	}

	@Override
	public List<SectionDto> getSectionsOfActivitiesCompletedInBewteen(Long startTime, Long endTime) {
		return pilotActivityCustomRepository.findSectionDtosOfActivitiesInDuration(startTime, endTime);
	}

	@Override
	public List<PilotActivity> findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(
			Long startNodeId,
			NodeType startNodeType,
			Long endNodeNodeId,
			NodeType endNodeType,
			DateTime actualCompletionTimestampLowerLimit,
			DateTime actualCompletionTimestampUpperLimit) {
		return pilotActivityRepository.findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(
				startNodeId,
				startNodeType,
				endNodeNodeId,
				endNodeType,
				actualCompletionTimestampLowerLimit,
				actualCompletionTimestampUpperLimit);
	}

	@Override
	public List<PilotActivity> getDryRunWoVActivitiesFromNode(DateTime startTimestamp, DateTime endTimestamp, NodeDto nodeDto) {
		return pilotActivityRepository.findByStartNodeIdAndStartNodeTypeAndVehicleNumberIsNullAndIsActiveIsTrueAndActivityStatusAndExpectedStartTimestampBetween(
				nodeDto.getNodeId(), nodeDto.getNodeType(), ActivityStatus.PLANNED, startTimestamp, endTimestamp);
	}

	@Override
	public PilotActivityCommonDto convertToActivityDto(PilotActivity activity, PilotRole pilotRole) {
		return new PilotActivityCommonDto(
				activity.getId(),
				new BasicPilotInfoDTO(userService.findById(activity.getPilotId()),
						pilotRole, activity.getDrivingPilot()),
				activity.getStartNode(),
				activity.getEndNode(),
				activity.getActivityStatus(),
				activity.getActualStartTimestamp(),
				activity.getActualCompletionTime(),
				activity.getExpectedStartTimestamp());
	}

	@Override
	public InOutDrivingActivityDto getInOutDrivingActivity(Long vntId) {
		List<PilotActivityPlan> plans = activityPlanService.getActivityPlansForTrackingIdIn(Collections.singleton(vntId));
		// Dry-run plans are dropped. Sequence 0 marks a plan leaving this vnt and sequence equal
		// to its max marks one arriving; a plan with max 0 falls in both lists.
		List<PilotActivityPlan> incomingOutGoingPlans = plans.stream()
				.filter(x -> !PilotRole.DRY_RUN.equals(x.getPilotRole()) && (x.getNodeSequence()==0 || x.getNodeSequence().equals(x.getMaxSequence())))
				.collect(Collectors.toList());
		List<Long> activityIds = incomingOutGoingPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
		List<PilotActivity> activityList = getByIdList(activityIds);
		Map<Long, PilotActivity> activityIdToActivityMap = activityList.stream().collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
		// Only activities where the pilot is driving can be returned as incoming or outgoing.
		Set<Long> drivingActivityIds = activityList.stream().filter(x -> x.getDrivingPilot().equals(Boolean.TRUE))
				.map(PilotActivity::getId).collect(Collectors.toSet());

		List<PilotActivityPlan> incomingPlans = incomingOutGoingPlans.stream().filter(x -> x.getNodeSequence().equals(x.getMaxSequence())).collect(Collectors.toList());
		List<PilotActivityPlan> outGoingPlans = incomingOutGoingPlans.stream().filter(x -> x.getNodeSequence().equals(0)).collect(Collectors.toList());

		List<PilotActivityPlan> incomingDrivingPlans = incomingPlans.stream().filter(x -> drivingActivityIds.contains(x.getPilotActivityId())).collect(Collectors.toList());
		List<PilotActivityPlan> outGoingDrivingPlans = outGoingPlans.stream().filter(x -> drivingActivityIds.contains(x.getPilotActivityId())).collect(Collectors.toList());

		// When several driving plans qualify, the first one in list order is used; either side may
		// be null.
		PilotActivityPlan incomingPlan = !CollectionUtils.isEmpty(incomingDrivingPlans) ? incomingDrivingPlans.get(0) : null;
		PilotActivityPlan outGoingPlan = !CollectionUtils.isEmpty(outGoingDrivingPlans) ? outGoingDrivingPlans.get(0) : null;

		PilotActivity incomingActivity = null != incomingPlan ? activityIdToActivityMap.get(incomingPlan.getPilotActivityId()) : null;
		log.info("Incoming activity {}", incomingActivity);
		PilotActivity outGoingActivity = null != outGoingPlan ? activityIdToActivityMap.get(outGoingPlan.getPilotActivityId()) : null;
		log.info("Outgoing activity {}", outGoingActivity);

		return new InOutDrivingActivityDto(vntId, incomingActivity, outGoingActivity);

	}

	@Override
	public List<PilotActivity> getIncomingPilotsOnVnt(Long vntId) {
		// These are the plans that end at this vnt, so their activities are the pilots arriving
		// there.
		List<PilotActivityPlan> plans = activityPlanService.getActivityPlansForTrackingIdAndSeqIsMaxSeq(Collections.singletonList(vntId));
		List<Long> activityIds = plans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
		return getByIdList(activityIds);
	}

	@Override
	public boolean isPilotEmergencyAdvanceAllowed(Long pilotId, String vehicleNumber) {
		// A null pilot is never allowed.
		if(null == pilotId)
			return false;
		// An activity in progress or planned for this vehicle is enough. Otherwise the pilot must
		// be cached as currently standing at a client warehouse.
		if(!isPilotActivityInProgressOrPlannedForVehicleNumber(pilotId, vehicleNumber)) {
			PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
			return null != pilotCacheObject && null != pilotCacheObject.getCurrentNodeDto() && NodeType.CLIENT_WAREHOUSE.equals(pilotCacheObject.getCurrentNodeDto().getNodeType());
		}
		return true;
	}
}
