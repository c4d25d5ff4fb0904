/*
 * Allocates pilots to a vehicle's tracked stops by creating, updating and deleting pilot
 * activities and their plans. updateTripPilotsV2 is the manual entry point: it normalises the
 * requested pilot list, validates it against the activities already planned on the vnt, and then
 * compares the two sets to decide what to delete, update or create. New pilots go through
 * createActivitiesForPilotAndVehicle, which finds or creates a duty, picks the trackings up to the
 * next pitstop and saves one activity with plans per leg. createDryRunWithoutVehicle builds a
 * single dry-run activity between two nodes with no vehicle. Property flags read on each call
 * switch between the original and V2 rules for choosing the driving pilot.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotAlertEvent;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.enums.MessageType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.NodeTrackingOverrideType;
import com.dortavik.prime.tracking.pilot.common.exception.PilotDutyException;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.service.ActivityCreationService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityUpdateTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.whatsapp.WhatsappNotificationService;
import com.dortavik.prime.tracking.pilot.common.util.OptionalConsumer;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ActivityCreationServiceImpl implements ActivityCreationService {

	private static final Logger log = LoggerFactory.getLogger(ActivityCreationServiceImpl.class);


	@Autowired
	private ActivityService activityService;

	@Autowired
	private ActivityPlanService activityPlanService;

	@Autowired
	private DutyService dutyService;

	@Autowired
	private VehiclePoolCacheService vehiclePoolCacheService;

	@Autowired
	private PilotPoolCacheService pilotPoolCacheService;

	@Autowired
	private PilotAllocationChangeLogService pilotAllocationChangeLogService;

	@Autowired
	private HopPolylineService hopPolylineService;

	@Autowired
	private VehicleAssetHandoverService vehicleAssetHandoverService;

	@Autowired
	private ActivityDeletionService activityDeletionService;

	/**
	 * Injected lazily; used after the allocation is saved to notify the pilot app and to delete a
	 * non-trip asynchronously.
	 */
	@Autowired
	@Lazy
	private AsyncLazyService asyncLazyService;

	@Autowired
	@Lazy
	private ActivityCreationService self;

	@Autowired
	private ActivityUpdateTriggerService activityUpdateTriggerService;

	@Autowired
	private VehicleTrackingTriggerService vehicleTrackingTriggerService;

	@Autowired
	private EventSendingService eventSendingService;

	@Autowired
	private HubService hubService;

	/**
	 * Concrete validator, injected by class rather than by an interface, that checks an allocation
	 * request before anything is written.
	 */
	@Autowired
	private ActivityActionValidationImpl activityActionValidation;

	@Autowired
	private PilotPenaltyService pilotPenaltyService;

	@Autowired
	private PrimePropertyService primePropertyService;

	@Autowired
	private PilotVehicleMappingService pilotVehicleMappingService;

	@Autowired
	private UserService userService;
	
	@Autowired
	private WhatsappNotificationService whatsappNotificationService;
	
	@Autowired
    PilotAppActivityService pilotAppActivityService;


	/**
	 * Tags log lines from the creation checks so that rejected allocations can be picked out of
	 * the logs.
	 */
	private Marker activityCreationMarker = MarkerFactory.getMarker("ACTIVITY CREATION");


	/**
	 * Manual Allocation of Trips
	 */
	@Override
	public void updateTripPilotsV2(PilotManagementTripDto pilotManagementTripDto) throws Exception {
		// Steps run in a fixed order: load the current state, normalise the request, validate,
		// then delete, update and create, and last trigger the follow-up events. Every check runs
		// before the first write, so a rejected request changes nothing.
		log.info("pilotManagementTripDto {}", pilotManagementTripDto);

		// The hub is resolved from the request's current location. An unknown code stops the
		// request before any activity data is read.
		Hub hub = hubService.findByHubCode(pilotManagementTripDto.getCurrentLocation());
		DateTime now = DateTime.now();
		if (hub == null) {
			throw new PrimeException("No hub selected");
		}

		// Each of these plans marks an activity that is currently allocated on this vnt. Its pilot
		// activity id is the key for the maps built below.
		List<PilotActivityPlan> existingPlans = activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(
			pilotManagementTripDto.getVehicleNodeTrackingId());
		List<Long> existingActivityIds = existingPlans.stream().map(PilotActivityPlan::getPilotActivityId)
			.collect(Collectors.toList());
		// Each list is treated later as belonging to the pilot of its first element. All lists are
		// flattened so that the plans of every related activity can be loaded in one call.
		Map<Long, List<PilotActivity>> oldActivityMap = activityService
			.getActivityIdToSameVehicleActivityMap(existingActivityIds);
		List<Long> allActivityIds = oldActivityMap.values().stream().flatMap(Collection::stream)
			.map(PilotActivity::getId).collect(Collectors.toList());
		Map<Long, List<PilotActivityPlan>> oldPlanMap = activityPlanService.getActivityIdToPlanMap(allActivityIds,
			Boolean.FALSE);

		// Placeholder only. One of the two branches below always replaces it.
		List<BasicPilotInfoDTO> updatedPilotInfoDTOs = Collections.EMPTY_LIST;
		// The flag defaults to false. When it is on, V2 also requires the vehicle number and a
		// current pilot-vehicle mapping, and it can rewrite the roles sent in the request.
		Boolean isManualAllocationLogicV2Applicable = primePropertyService.getBoolean(PrimePropertyName.ENABLE_MANUAL_ALLOCATION_LOGIC_V2,false);
		if(BooleanUtils.isTrue(isManualAllocationLogicV2Applicable)){
			updatedPilotInfoDTOs = checkAndUpdateDrivingPilotV2(pilotManagementTripDto.getPilots(),pilotManagementTripDto.getVehicleNumber());
		}else{
			updatedPilotInfoDTOs = checkAndUpdateDrivingPilot(pilotManagementTripDto.getPilots());
		}


		// For each planned activity id, picks the activity with that exact id out of its
		// same-vehicle group. Ids with no match are dropped, which leaves only the activities
		// sitting directly on this vnt.
		List<PilotActivity> existingActivitiesOnVnt = existingActivityIds.stream()
			.map(id -> oldActivityMap.get(id).stream()
				.filter(activity1 -> activity1.getId().equals(id)).findAny().orElse(null))
			.filter(Objects::nonNull).collect(Collectors.toList());

		VehicleNodeTrackingDto vnt = vehicleTrackingTriggerService
			.getVehicleTrackingInfoByVntId(pilotManagementTripDto.getVehicleNodeTrackingId());
		// Counts as arrived when there is no tracking info at all, or when an actual in-time has
		// been recorded.
		Boolean vehicleIn = null == vnt || null != vnt.getActualInTimestamp();

		activityActionValidation.validateUpdateAllocationRequest(updatedPilotInfoDTOs, existingActivitiesOnVnt,
			vehicleIn, pilotManagementTripDto.getEtd(), now, hub.getId(),
			pilotManagementTripDto.getVehicleNodeTrackingId());

		// Blocks the change when a driving pilot who is being removed or set to non-driving still
		// holds assets or a trip advance, or when a payment hold is active on the vnt.
		validateActivityUpdate(oldActivityMap, oldPlanMap, updatedPilotInfoDTOs,
			pilotManagementTripDto.getVehicleNodeTrackingId());

		List<PilotActivity> activitiesToBeDeleted = new ArrayList<>();
		List<PilotActivity> activitiesToBeUpdated = new ArrayList<>();
		List<PilotActivityPlan> plansToBeUpdated = new ArrayList<>();
		List<ActivityCreationDto> activitiesToBeCreated = new ArrayList<>();

		// Pilots who keep an existing activity are recorded here so they are not created a second
		// time below.
		Set<Long> processedPilotIds = new HashSet<>();
		// An effectively final copy, needed because the list is read inside a lambda.
		List<BasicPilotInfoDTO> finalUpdatedPilotInfoDTOs = updatedPilotInfoDTOs;
		// Compares the stored allocation with the request. For example, if A (primary) and B (dry
		// run) are stored and the request is A (double driver) and C (dry run), then B's
		// activities are deleted, A's driving flag and plan roles are updated, and C is created.
		existingPlans.forEach(plan -> {
			List<PilotActivity> existingActivities = oldActivityMap.get(plan.getPilotActivityId());
			Optional<BasicPilotInfoDTO> pilot = finalUpdatedPilotInfoDTOs.stream()
				.filter(x -> x.getId().equals(existingActivities.get(0).getPilotId())).findAny();
			OptionalConsumer.of(pilot).ifNotPresent(() -> activitiesToBeDeleted.addAll(existingActivities))
				.ifPresent(p -> {
					updateExistingActivities(existingActivities, oldPlanMap, p.getPilotRole(), p.getDrivingPilot(),
						activitiesToBeUpdated, plansToBeUpdated);
					processedPilotIds.add(p.getId());
				});
		});

		// What remains are the requested pilots with no activity on this vnt.
		List<BasicPilotInfoDTO> createActivitiesForPilots = updatedPilotInfoDTOs.stream()
			.filter(x -> !processedPilotIds.contains(x.getId())).collect(Collectors.toList());

		createActivitiesForPilots.forEach(pilot -> {
			ActivityCreationDto creationDto = ActivityCreationDto.builder()
				.vntId(pilotManagementTripDto.getVehicleNodeTrackingId())
				.vehicleNumber(pilotManagementTripDto.getVehicleNumber())
				.pilotId(pilot.getId())
				.pilotRole(pilot.getPilotRole())
				.creationReason(pilotManagementTripDto.getReason())
				.build();
			// Without a vnt id the trackings stay unset, and creation then falls back to the
			// vehicle's cached ordered trackings.
			if (null != pilotManagementTripDto.getVehicleNodeTrackingId()) {
				NextVehicleNodeTrackingsResponse response = vehicleTrackingTriggerService
					.getNextVehicleTrackingsInOrder(pilotManagementTripDto.getVehicleNodeTrackingId());
				log.info("Received vntId for manual allocation {}", pilotManagementTripDto.getVehicleNodeTrackingId());

				if (response != null && !CollectionUtils.isEmpty(response.getNextTrackings())) {
					List<VehicleNodeTrackingDto> nextVehicleTrackings = response.getNextTrackings();
					// Ordered by stop sequence, because creation later relies on finding the start
					// tracking and the following pitstop by sequence.
					List<TrackingDto> nextTrackingDtos = nextVehicleTrackings.stream()
						.map(TrackingDto::new)
						.sorted(Comparator.comparing(TrackingDto::getStopSequence)).collect(Collectors.toList());
					creationDto.setTrackings(nextTrackingDtos);
					log.info("Setting nextTrackingDtos {} for vntId {}", nextTrackingDtos,
						pilotManagementTripDto.getVehicleNodeTrackingId());
				}
			}

			activitiesToBeCreated.add(creationDto);
		});

		// Deletions run first, then updates, then creations. An optimistic-lock failure is
		// rethrown as a new exception that carries only the original message.
		try {
			// deleting the activities
			for (PilotActivity activity : activitiesToBeDeleted) {
				activityDeletionService
					.deleteActivityAndRemoveFutureActivities(activity.getId(), null, null,
						pilotManagementTripDto.getReason(), UserContext.current().getUserId(),
						pilotManagementTripDto.getPilots());
			}
		}
		catch (OptimisticLockingFailureException oex){
			throw new OptimisticLockingFailureException(oex.getMessage());
		}

		// updating the activities
		activityService.saveOptimistic(activitiesToBeUpdated);
		// notifying the pilot app
		activitiesToBeUpdated.forEach(x -> asyncLazyService.notify(x,
			PilotAppNotificationType.PILOT_ACTIVITY_UPDATE,
			PilotAppNotificationType.UpdateType.PILOT_ROLE,
			HistoryTriggerSource.PSE));
		log.info("Updated activities: {}", activitiesToBeUpdated.stream().map(pa -> pa.getId().toString()).collect(
			Collectors.joining(",")));

		// updating the corresponding activity plans
		activityPlanService.updatePlans(plansToBeUpdated);
		log.info("Updated plans: {}", plansToBeUpdated.stream().map(pa -> pa.getId().toString()).collect(
			Collectors.joining(",")));

		// creating new activities
		activitiesToBeCreated.forEach(self::createActivitiesForPilotAndVehicle);
		// Runs even when the pilot list is empty, so removing every pilot also sends the
		// allocation change.
		activityUpdateTriggerService
			.triggerCashUpdateForAllocationChange(pilotManagementTripDto.getVehicleNodeTrackingId(),
				pilotManagementTripDto.getPilots());
		// A non-trip left with no pilots is removed entirely, asynchronously.
		if (CollectionUtils.isEmpty(pilotManagementTripDto.getPilots()) && pilotManagementTripDto.getTripType() == JourneyType.NON_TRIP) {
			log.info("Calling for delete of : " + pilotManagementTripDto.getTripId());
			asyncLazyService.deleteNonTrip(pilotManagementTripDto.getTripId());
		}

	}


	/**
	 * Only activities whose first plan has the PRIMARY or DOUBLE_DRIVER role count as driving. The
	 * first plan stands for all of them, because updateExistingActivities always gives every plan
	 * of an activity the same role.
	 */
	private void validateActivityUpdate(Map<Long, List<PilotActivity>> oldActivityMap,
		Map<Long, List<PilotActivityPlan>> oldPlanMap, List<BasicPilotInfoDTO> pilots, Long vntId) {

		List<PilotActivity> drivingActivities = new ArrayList<>();

		List<PilotActivity> existingActivities = oldActivityMap.values().stream().flatMap(Collection::stream)
			.collect(Collectors.toList());
		for (PilotActivity pilotActivity : existingActivities) {
			PilotActivityPlan plan = oldPlanMap.get(pilotActivity.getId()).get(0);
			if (plan.getPilotRole() != PilotRole.PRIMARY && plan.getPilotRole() != PilotRole.DOUBLE_DRIVER) {
				continue;
			}
			drivingActivities.add(pilotActivity);
		}

		for (PilotActivity activity : drivingActivities) {
			Optional<BasicPilotInfoDTO> pilot = pilots.stream()
				.filter(x -> x.getId().equals(activity.getPilotId())).findAny();
			// A driving pilot who stays and stays driving needs no asset check. A pilot who is
			// removed, or who is switched to non-driving, must first have their assets settled.
			if (pilot.isPresent() && pilot.get().getDrivingPilot()) {
				continue;
			}
			ActivityAssetStatus assetStatus = vehicleAssetHandoverService
				.hasAssets(activity, oldPlanMap.get(activity.getId()), UserContext.current().getUserId());

			// Each asset status that means something is still with the pilot is rejected with its
			// own message. Any other status passes.
			Validator.of(assetStatus, true)
				.validate(Function.identity(), a-> !ActivityAssetStatus.VEHICLE_ASSETS_GIVEN.equals(a),
					"Pilot has assets. Please take handover from him first and update in the system.")

				.validate(Function.identity(), a-> !ActivityAssetStatus.TRIP_ADVANCE_GIVEN.equals(a),
					"Trip advance has been given to the pilot already. Please settle it first")

				.validate(Function.identity(), a-> !ActivityAssetStatus.TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN.equals(a),
					"Trip advance and vehicle assets has been given to the pilot already. Please settle it first and update in the system.")
				.get();

		}

		// Checked for the vnt as a whole, whatever pilots are requested, so any manual change is
		// refused while the hold lasts.
		boolean vntHoldStatus = isVehiclePSPaymentHoldApplied(vntId);
		Validator.of(vntHoldStatus, true)
			.validate(Function.identity(), a-> !a,
				"Pitstop hold is in effect due to payment pending. Manual pilot allocation is not allowed")
			.get();

	}

	/**
	 * Returns true only when the vnt has an active PS_PAYMENT_HOLD override whose override time is
	 * still in the future. For example, an override time of 10:00 checked at 09:30 gives true, and
	 * checked at 10:01 gives false. Only the first matching active override is looked at.
	 */
	private boolean isVehiclePSPaymentHoldApplied(Long vntId) {
		Map<Long, List<VehicleNodeTrackingOverrides>> vntoMap = vehicleTrackingTriggerService
			.getOverrideTypesForVntId(Collections.singletonList(vntId));
		if (vntoMap != null && vntoMap.containsKey(vntId)) {
			VehicleNodeTrackingOverrides pitstopVnto = vntoMap.get(vntId).stream()
				.filter(x -> x.getOverrideType().equals(NodeTrackingOverrideType.PS_PAYMENT_HOLD) && x.getIsActive()).findFirst().orElse(null);
			return pitstopVnto != null && pitstopVnto.getOverrideTime().isAfterNow();
		}

		return false;
	}


	/**
	 * Changes the given activities and plans in memory and adds them to the caller's lists. The
	 * caller does the saving. The driving flag is set for each activity separately, while the role
	 * is compared against the first plan only and, if it differs, is applied to all of that
	 * activity's plans.
	 */
	private void updateExistingActivities(List<PilotActivity> activities,
		Map<Long, List<PilotActivityPlan>> oldPlanMap,
		PilotRole pilotRole, Boolean isDrivingPilot,
		List<PilotActivity> activitiesToBeUpdated,
		List<PilotActivityPlan> plansToBeUpdated) {

		for (PilotActivity activity : activities) {
			if (!Objects.equals(activity.getDrivingPilot(), isDrivingPilot)) {
				activity.setDrivingPilot(isDrivingPilot);
				activitiesToBeUpdated.add(activity);
			}

			// updating the corresponding plans - setting the pilot role
			List<PilotActivityPlan> oldPlans = oldPlanMap.get(activity.getId());
			if (!pilotRole.equals(oldPlans.get(0).getPilotRole())) {
				oldPlans.forEach(oldPlan -> oldPlan.setPilotRole(pilotRole));
				plansToBeUpdated.addAll(oldPlans);
			}
		}
	}


	/**
	 * Both locks are keyed from the DTO argument: one on the pilot id and one on the vehicle
	 * number.
	 */
	@Locks({
		@Lock(ns = LockNamespace.ASSIGNMENT_PILOT_ID, key = "#{#args[0].pilotId}"),
		@Lock(ns = LockNamespace.ASSIGNMENT_VEHICLE_ID, key = "#{#args[0].vehicleNumber}")
	})
	@Override
	public void createActivitiesForPilotAndVehicle(ActivityCreationDto activityDto) {

		// The pilot cache entry supplies the home node for a new duty and the time from which the
		// pilot is next available.
		PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(activityDto.getPilotId());

		PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(activityDto.getPilotId(), true);
		// creating duty if not exists
		if (pilotDuty == null || pilotDuty.getDutyState().equals(PilotDutyState.COMPLETED)) {

			// A missing or completed duty is replaced by a new one whose report time is now plus
			// the fixed report-time offset.
			pilotDuty = dutyService
				.createDutyAndSendNotifications(DateTime.now().plus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue()),
					activityDto.getPilotId(),
					pilotCacheObject.getHomeNode());
		}

		// Duty failures are thrown to the caller. Tracking failures just below, by contrast, are
		// only logged.
		validateDutyForAllocation(pilotDuty, activityDto.getPilotId(), activityDto.getPilotRole());

		List<? extends TrackingDto> createActivityForTrackings = getAllocationTrackings(activityDto.getTrackings(),
			activityDto.getVehicleNumber(), activityDto.getVntId());

		// A failed tracking check returns without touching the pilot or vehicle caches. When
		// called from updateTripPilotsV2, the loop simply moves on to the next pilot.
		try {
			validateTrackingsForAllocation(createActivityForTrackings, activityDto);
		} catch (PilotDutyException pe) {
			log.info("Validation failed {} activityCreationDto {}", pe.getMessage(), activityDto);
			return;
		}

		// update start time and end time of new activity by considering the next available timestamp from pilot cache
		Long startTime = Math.max(createActivityForTrackings.get(0).getEtd().getMillis(),
			pilotCacheObject.getNextAvailableTimestamp().getMillis());
		boolean etdShift = !startTime.equals(createActivityForTrackings.get(0).getEtd().getMillis());

		PilotActivity firstActivity = null;

		// Splits the trackings into legs that run from one node that is not a fuel pump to the
		// next one. Fuel pumps never start a leg but are included inside one. For example, stops 0
		// hub, 1 fuel pump, 2 pitstop give one leg [0,1,2], and stop 1 is skipped as a start. The
		// last tracking never starts a leg.
		for (int i = 0; i < createActivityForTrackings.size() - 1; i++) {
			TrackingDto startVnt = createActivityForTrackings.get(i);
			if (startVnt.getNodeDto().getNodeType().equals(NodeType.FUEL_PUMP)) {
				continue;
			}
			TrackingDto endVnt = createActivityForTrackings.stream()
				.filter(x -> x.getStopSequence() > startVnt.getStopSequence() && !x.getNodeDto().getNodeType()
					.equals(NodeType.FUEL_PUMP))
				.min(Comparator.comparing(TrackingDto::getStopSequence))
				.orElse(null);

			// With no later node that is not a fuel pump, there is nothing to close the leg, so
			// the loop ends.
			if (endVnt == null) {
				log.warn("No end node for tracking {}", startVnt.getId());
				break;
			}
			List<TrackingDto> trackingsForActivity = createActivityForTrackings.stream()
				.filter(x -> x.getStopSequence() >= startVnt.getStopSequence() && x.getStopSequence() <= endVnt
					.getStopSequence())
				.sorted(Comparator.comparing(TrackingDto::getStopSequence)).collect(Collectors.toList());

			PilotActivity pilotActivity = createActivityAndPlanForPilotAndVnts(activityDto, pilotDuty.getId(),
				startTime, trackingsForActivity, etdShift);
			if (firstActivity == null) {
				firstActivity = pilotActivity;
			}
			// The next leg starts when this one completes plus the planned dwell at its end node.
			// For example, completion at 15:00 with the end node's ETA 14:40 and ETD 15:10 adds 30
			// minutes, so the next leg starts at 15:30.
			Duration nextNodeWaitTime = new Duration(endVnt.getEta(), endVnt.getEtd());
			startTime = pilotActivity.getExpectedCompletionTimestamp().plus(nextNodeWaitTime.getMillis()).getMillis();
		}

		// Both caches are refreshed once, after all legs are saved.
		pilotPoolCacheService.update(activityDto.getPilotId());
		vehiclePoolCacheService.update(activityDto.getVehicleNumber());
	}


	/**
	 * Returns the trackings from the given start tracking up to the next pitstop, all in the same
	 * journey id and type. For example, a start at stop 3 with the next pitstop at stop 7 returns
	 * stops 3 to 7. Any miss returns an empty list, which the size check in
	 * validateTrackingsForAllocation then rejects.
	 */
	private List<? extends TrackingDto> getAllocationTrackings(List<? extends TrackingDto> trackingDtos,
		String vehicleNumber,
		Long id) {
		// Without trackings in the DTO, the vehicle's cached ordered trackings are used.
		if (CollectionUtils.isEmpty(trackingDtos)) {
			VehicleCacheObject vehicle = vehiclePoolCacheService.getCachedObject(vehicleNumber);
			trackingDtos = vehicle.getOrderedTrackingsV2();
		}

		if (CollectionUtils.isEmpty(trackingDtos)) {
			return new ArrayList<>();
		}

		Optional<? extends TrackingDto> startVnt = trackingDtos.stream()
			.filter(t -> t.getId().equals(id))
			.findAny();

		if (!startVnt.isPresent()) {
			return new ArrayList<>();
		}
		TrackingDto nextVnt = getNextPitstopTracking(trackingDtos, startVnt.get());

		if (nextVnt == null) {
			return new ArrayList<>();
		}

		return trackingDtos.stream()
			.filter(t -> (t.getStopSequence() >= startVnt.get().getStopSequence()) &&
				(t.getStopSequence() <= nextVnt.getStopSequence()) &&
				(t.getJourneyId().equals(startVnt.get().getJourneyId())) &&
				(t.getJourneyType().equals(startVnt.get().getJourneyType()))
			)
			.collect(Collectors.toList());
	}


	/**
	 * Picks the nearest later pitstop in the same journey. If there is none, it picks the last
	 * later tracking of that journey. It returns null when the start tracking is already the last
	 * one.
	 */
	private TrackingDto getNextPitstopTracking(List<? extends TrackingDto> trackingDtos, TrackingDto startVnt) {
		Optional<? extends TrackingDto> trackingDto = trackingDtos.stream()
			.filter(t -> (t.getStopSequence() > startVnt.getStopSequence()) && (t.getJourneyType()
				.equals(startVnt.getJourneyType())) && (t.getJourneyId().equals(startVnt.getJourneyId())) && (
				t.getNodeDto().getNodeType().equals(NodeType.PITSTOP)))
			.min(Comparator.comparing(TrackingDto::getStopSequence));

		if (!trackingDto.isPresent()) {
			trackingDto = trackingDtos.stream()
				.filter(t -> (t.getStopSequence() > startVnt.getStopSequence()) && (t.getJourneyType()
					.equals(startVnt.getJourneyType())) &&
					(t.getJourneyId().equals(startVnt.getJourneyId())))
				.max(Comparator.comparing(TrackingDto::getStopSequence));

		}

		return trackingDto.orElse(null);
	}


	/**
	 * Builds and saves one activity for a single leg, then its plans, its change log and its
	 * events. The caller relies on the returned expected completion time to chain the next leg.
	 */
	private PilotActivity createActivityAndPlanForPilotAndVnts(ActivityCreationDto activityDto,
		Long latestDutyId,
		Long startTime,
		List<TrackingDto> trackings,
		boolean etdShift) {

		TrackingDto startVnt = trackings.get(0);
		TrackingDto endVnt = trackings.get(trackings.size() - 1);
		// The travel time comes from the planned schedule, from the first ETD to the last ETA, and
		// is added to the possibly shifted start. For example, an ETD of 10:00 and an ETA of 16:00
		// with a start of 11:30 give a completion time of 17:30.
		Duration travelTime = new Duration(startVnt.getEtd(), endVnt.getEta());

		PilotActivity pilotActivity = PilotActivity.builder()
			.pilotId(activityDto.getPilotId())
			.pilotDutyId(latestDutyId)
			.activityType(activityDto.getPilotRole().equals(PilotRole.DRY_RUN) ? ActivityType.DRY_RUN :
				ActivityType.TRIP)
			.vehicleNumber(activityDto.getVehicleNumber())
			.associatedNodeId(startVnt.getNodeDto().getNodeId())
			.expectedStartTimestamp(new DateTime(startTime))
			.expectedStartTimeAtCreation(new DateTime(startTime))
			.expectedCompletionTimestamp(new DateTime(startTime).plus(travelTime.getMillis()))
			.activityStatus(ActivityStatus.PLANNED)
			.startNodeId(startVnt.getNodeDto().getNodeId())
			.startNodeType(startVnt.getNodeDto().getNodeType())
			.endNodeId(endVnt.getNodeDto().getNodeId())
			.endNodeType(endVnt.getNodeDto().getNodeType())
			.isPlacementDryRun(Boolean.FALSE)
			.isVerified(Boolean.FALSE)
			.drivingPilot(Boolean.FALSE)
			.scannedAtStart(Boolean.FALSE)
			.isETDCalculatedFromCurrentTime(etdShift)
			.inputSource(UserContext.getHistoryTriggerSource() != null &&
				!HistoryTriggerSource.SYSTEM.equals(UserContext.getHistoryTriggerSource()) ?
				InputSource.MANUAL :
				InputSource.AUTO)
			.build();

		// Plans already on the leg's start tracking, read before this activity is saved so the new
		// one is not among them. The duplicate, dry-run and driving-pilot decisions below depend
		// on this list.
		List<PilotActivityPlan> previousActivityList =
			activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(startVnt.getId());

		// Exceptions from these checks are not caught by the leg loop in
		// createActivitiesForPilotAndVehicle.
		validateActivity(pilotActivity, activityDto.getVntId(), previousActivityList, activityDto);

		Boolean isManualAllocationLogicV2Applicable = primePropertyService.getBoolean(PrimePropertyName.ENABLE_MANUAL_ALLOCATION_LOGIC_V2,false);
		if(BooleanUtils.isTrue(isManualAllocationLogicV2Applicable)){
			setDrivingPilotV2(pilotActivity, previousActivityList, activityDto.getPilotRole());
		}else {
			setDrivingPilot(pilotActivity, previousActivityList, activityDto.getPilotRole());
		}

		// Saved before the plans, because the plans need the generated activity id.
		PilotActivity activity = activityService.saveOptimistic(pilotActivity);

		List<PilotActivityPlan> plans = activityPlanService
			.createPlansForActivityIdAndVnt(activity.getId(), activityDto.getPilotRole(), trackings);

		pilotAllocationChangeLogService
			.logAllocationChangeActivity(pilotActivity, plans, ActivityAction.CREATION, activityDto.getCreationReason(),
				null);

		PilotAlertEvent alertEvent = PilotAlertEvent.builder()
			.eventType(PilotAlertEvent.EventType.ALLOCATED)
			.pilotId(activityDto.getPilotId())
			.vntId(activityDto.getVntId())
			.eventTimestamp(DateTime.now())
			.build();
		// Only a non-primary pilot gets the relay message. A null primary flag does not count as
		// false here.
		Boolean isRelayPilotAllocationNotificationEnabled = primePropertyService.getBoolean(PrimePropertyName.ENABLE_RELAY_PILOT_ALLOCATION_NOTIFICATION,false);
		if(BooleanUtils.isTrue(isRelayPilotAllocationNotificationEnabled) && Objects.nonNull(activity.getPilotId())) {
			Long userId = activity.getPilotId();
			User user = userService.findByIdAndIsActive(userId);
			if(Objects.nonNull(user) && BooleanUtils.isFalse(user.getIsPrimaryPilot())) {
				this.creatRelayPilotWhatsappNotification(pilotActivity, user);
			}
			
		}
		
		// The allocation change event is sent only when the activity is tied to a vnt.
		if (null != activityDto.getVntId()) {
			activityService.createAllocationChangeEvent(activityDto.getVntId());
		}

		eventSendingService.publishEvent(alertEvent, MessageType.PILOT_TRACKING_ALERT_EVENT, null);

		return activity;
	}


	/**
	 * Original rule. PRIMARY always drives. DOUBLE_DRIVER drives only if no double-driver plan is
	 * already on the tracking, so when a second double driver joins, that pilot is set
	 * non-driving. Every other role is non-driving.
	 */
	private void setDrivingPilot(PilotActivity pilotActivity, List<PilotActivityPlan> plans, PilotRole pilotRole) {

		if (pilotRole.equals(PilotRole.PRIMARY)) {
			pilotActivity.setDrivingPilot(Boolean.TRUE);
		} else if (pilotRole.equals(PilotRole.DOUBLE_DRIVER)) {

			Optional<PilotActivityPlan> ddPlan = plans != null ?
				plans.stream().filter(x -> x.getPilotRole().equals(PilotRole.DOUBLE_DRIVER)).findAny()
				: Optional.empty();
			if (!ddPlan.isPresent()) {
				pilotActivity.setDrivingPilot(Boolean.TRUE);
			} else {
				pilotActivity.setDrivingPilot(Boolean.FALSE);
			}
		} else {
			pilotActivity.setDrivingPilot(Boolean.FALSE);
		}
	}

	/**
	 * V2 rule. PRIMARY drives only when no double driver is planned on the tracking. DOUBLE_DRIVER
	 * always drives and makes an already planned primary non-driving. Every other role is
	 * non-driving.
	 */
	private void setDrivingPilotV2(PilotActivity pilotActivity, List<PilotActivityPlan> plans, PilotRole pilotRole) {

		if (PilotRole.PRIMARY.equals(pilotRole)) {
			Optional<PilotActivityPlan> ddPlan = plans != null ?
					plans.stream().filter(x -> x.getPilotRole().equals(PilotRole.DOUBLE_DRIVER)).findAny()
					: Optional.empty();
			pilotActivity.setDrivingPilot(!ddPlan.isPresent());
		} else if (PilotRole.DOUBLE_DRIVER.equals(pilotRole)) {
			pilotActivity.setDrivingPilot(Boolean.TRUE);
			PilotActivityPlan ppPlan = plans != null ?
					plans.stream().filter(x -> x.getPilotRole().equals(PilotRole.PRIMARY)).findAny().orElse(null)
					: null;
			if(Objects.nonNull(ppPlan)){
				// The primary pilot's stored activity is changed in its own optimistic save,
				// separately from the new activity.
				updateDrivingDetails(ppPlan.getPilotActivityId(), Boolean.FALSE);
			}

		} else {
			pilotActivity.setDrivingPilot(Boolean.FALSE);
		}
	}

	/**
	 * Loads the active activity by id, sets only its driving flag and saves it optimistically.
	 */
	private void updateDrivingDetails(Long pilotActivityId, Boolean isDrivingPilot) {
		PilotActivity pilotActivity = activityService.getByIdAndIsActive(pilotActivityId);
		pilotActivity.setDrivingPilot(isDrivingPilot);
		activityService.saveOptimistic(pilotActivity);
	}

	private void validateDutyForAllocation(PilotDuty pilotDuty, Long pilotId, PilotRole pilotRole) {

		// check the source and the state of the duty
		if (pilotDuty == null ||
			(UserContext.current().getUserId() == null || UserContext.getHistoryTriggerSource().equals(
				HistoryTriggerSource.SYSTEM)) && !pilotDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
			log.error("{} No In-progress duty present occurred while creating activity for pilot {}",
				activityCreationMarker, pilotId);

			throw new PilotDutyException("No in-progress duty present for pilot");
		}else{
			Boolean isManualAllocationLogicV2Applicable = primePropertyService.getBoolean(PrimePropertyName.ENABLE_MANUAL_ALLOCATION_LOGIC_V2,false);
			// Under V2, a pilot flagged as a primary pilot cannot take a dry-run role.
			if(BooleanUtils.isTrue(isManualAllocationLogicV2Applicable) && PilotRole.DRY_RUN.equals(pilotRole)){
				User user = userService.findByIdAndIsActive(pilotId);
				if(Objects.nonNull(user) && Objects.nonNull(user.getIsPrimaryPilot()) && BooleanUtils.isTrue(user.getIsPrimaryPilot())){
					throw new PilotDutyException("primary pilot can't be allocate as dry run");
				}
			}
		}
	}


	private void validateTrackingsForAllocation(List<? extends TrackingDto> createActivityForTrackings,
		ActivityCreationDto activityDto) {

		// At least two trackings are needed, one to start a leg and one to end it. A null list is
		// treated as empty.
		if (CollectionUtils.isEmpty(createActivityForTrackings) || createActivityForTrackings.size() < 2) {
			log.warn("{} No outgoing trackings for vnt id {}", activityCreationMarker, activityDto.getVntId());
			throw new PilotDutyException("No outgoing trackings for vnt");
		}
	}


	/**
	 * Three checks run in order: same start node on the same duty, same pilot already on the
	 * tracking, and a dry run with nobody else planned. Any of them throws PilotDutyException.
	 */
	private void validateActivity(PilotActivity pilotActivity, Long vntId, List<PilotActivityPlan> plans,
		ActivityCreationDto creationDto) {
		checkMultipleActivitiesFromHubForAPilot(pilotActivity.getPilotDutyId(), pilotActivity.getStartNode(),
			pilotActivity.getPilotId());

		checkMultipleActivitiesForSameVntAndPilot(vntId, pilotActivity.getPilotId(), plans);

		validatePilotRole(creationDto, plans);
	}


	/**
	 * A dry run needs someone already planned on the start tracking. An empty plan list means
	 * there is no pilot for the dry-run pilot to ride with.
	 */
	private void validatePilotRole(ActivityCreationDto creationDto, List<PilotActivityPlan> plans) {
		if (creationDto.getPilotRole().equals(PilotRole.DRY_RUN) && CollectionUtils.isEmpty(plans)) {
			log.warn("{} Invalid pilot role {} for pilot {}. No driving pilot present.",
				activityCreationMarker, creationDto.getPilotRole(), creationDto.getPilotId());
			throw new PilotDutyException("Invalid pilot role");
		}
	}


	/**
	 * Rejects the new activity if the same duty already has a PLANNED or IN_PROGRESS activity
	 * starting at the same node. Both node id and node type must match.
	 */
	private void checkMultipleActivitiesFromHubForAPilot(Long latestDutyId, NodeDto startNode, Long pilotId) {
		List<PilotActivity> pilotActivities = activityService
			.getPilotActivitiesByDutyAndStatusIn(latestDutyId,
				Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS));

		if (CollectionUtils.isEmpty(pilotActivities)) {
			// no previous activities present so return
			return;
		}

		for (PilotActivity activity : pilotActivities) {
			if (activity.getStartNodeId().equals(startNode.getNodeId()) && activity.getStartNodeType()
				.equals(startNode.getNodeType())) {
				log.info(
					"{} Activity creation from same node {} initiated for pilot {}. Old activity : {} with status {}",
					activityCreationMarker, startNode.toString(), pilotId, activity.getId(),
					activity.getActivityStatus());
				throw new PilotDutyException("Multiple activities present from same node");
			}
		}
	}


	/**
	 * Looks only at the activities behind the plans on this tracking, and rejects when one of them
	 * is active and belongs to the same pilot.
	 */
	private void checkMultipleActivitiesForSameVntAndPilot(Long vntId, Long pilotId, List<PilotActivityPlan> plans) {
		if (CollectionUtils.isEmpty(plans)) {
			return;
		}

		List<Long> activityIds = plans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
		List<PilotActivity> pilotActivities = activityService.getByIdList(activityIds);
		PilotActivity sameVntPilotId = pilotActivities.stream()
			.filter(x -> x.getIsActive() && x.getPilotId().equals(pilotId)).findAny().orElse(null);

		if (sameVntPilotId != null) {
			log.error("{} Activity creation from same vnt {} initiated for pilot {}. Old activity: {}",
				activityCreationMarker, vntId, pilotId, sameVntPilotId.getId());
			throw new PilotDutyException("Multiple activities for same vnt");
		}
	}


	/**
	 * Locks only on the pilot, because no vehicle is involved.
	 */
	@Locks({
		@Lock(ns = LockNamespace.ASSIGNMENT_PILOT_ID, key = "#{#args[0].pilotId}")
	})
	@Override
	public void createDryRunWithoutVehicle(DryRunWOVCreationDto creationDto) {

		PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(creationDto.getPilotId());

		// check the source and the state of the duty
		validateDutyForAllocation(pilotDuty, creationDto.getPilotId(), PilotRole.DRY_RUN);

		HopPolylineDto hopPolylineDto = hopPolylineService
			.getHopPolyline(creationDto.getStartNode(), creationDto.getEndNode(), false);

		// Default travel time of 14,400,000 ms, which is 4 hours, used when there is no hop
		// polyline between the two nodes.
		Long travelTime = 14400000L;
		if (hopPolylineDto != null) {
			travelTime = hopPolylineDto.getIncreasedDeltaMillis();
		}

		PilotActivity pilotActivity = PilotActivity.builder()
			.pilotId(creationDto.getPilotId())
			.pilotDutyId(pilotDuty.getId())
			.activityType(ActivityType.DRY_RUN)
			.associatedNodeId(creationDto.getStartNode().getNodeId())
			.expectedStartTimestamp(creationDto.getStartTime())
			.expectedStartTimeAtCreation(creationDto.getStartTime())
			.expectedCompletionTimestamp(creationDto.getStartTime().plus(travelTime))
			.activityStatus(ActivityStatus.PLANNED)
			.startNodeId(creationDto.getStartNode().getNodeId())
			.startNodeType(creationDto.getStartNode().getNodeType())
			.endNodeId(creationDto.getEndNode().getNodeId())
			.endNodeType(creationDto.getEndNode().getNodeType())
			.isPlacementDryRun(Boolean.FALSE)
			.isVerified(Boolean.FALSE)
			.drivingPilot(Boolean.FALSE)
			.scannedAtStart(Boolean.FALSE)
			.isETDCalculatedFromCurrentTime(Boolean.FALSE)
			.inputSource(UserContext.getHistoryTriggerSource().equals(HistoryTriggerSource.SYSTEM) ?
				InputSource.AUTO :
				InputSource.MANUAL)
			.build();

		PilotActivity activity = activityService.saveOptimistic(pilotActivity);
		// Plans come straight from the start and end nodes, since there are no vehicle trackings.
		List<PilotActivityPlan> plans = activityPlanService
			.createPlansForActivityIdAndNodes(activity.getId(), PilotRole.DRY_RUN,
				Arrays.asList(creationDto.getStartNode(), creationDto.getEndNode()));

		// Schedules a duty-not-accepted penalty event at now plus the acceptance buffer.
		pilotPenaltyService.createDutyNotAcceptedEvent(pilotDuty.getPilotId(),
			DateTime.now().plus(AllocationEnums.DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS.longValue()));

		// Schedules automatic deletion of the activity, timed from its creation timestamp plus the
		// dry-run buffer.
		activityService.createActivityDeleteEvent(activity, activity.getCreatedTimestamp()
			.plus(AllocationEnums.AUTO_ACTIVITY_END_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS.longValue()));

		pilotAllocationChangeLogService
			.logAllocationChangeActivity(pilotActivity, plans, ActivityAction.CREATION, creationDto.getCreationReason(),
				null);


	}


	/**
	 * Original normalisation. It removes duplicate ids, keeping the first, defaults a null driving
	 * flag to false and groups pilots by role. It accepts exactly one primary with no double
	 * driver, or exactly two double drivers with no primary, plus any number of dry runs. The
	 * result lists the driving-role pilots first and the dry runs after them.
	 */
	private List<BasicPilotInfoDTO> checkAndUpdateDrivingPilot(List<BasicPilotInfoDTO> pilotsAssociated)
		throws Exception {
		// An empty request returns an empty list, which makes the caller delete every existing
		// activity on the vnt.
		if (CollectionUtils.isEmpty(pilotsAssociated)) {
			return new ArrayList<>();
		}
		List<BasicPilotInfoDTO> primaryPilots = new ArrayList<>();
		List<BasicPilotInfoDTO> doubleDriverPilots = new ArrayList<>();
		List<BasicPilotInfoDTO> dryPilots = new ArrayList<>();

		List<Long> pilotsFetched = new ArrayList<>();

		for (BasicPilotInfoDTO pilotInfoDTO : pilotsAssociated) {
			if (pilotsFetched.contains(pilotInfoDTO.getId())) {
				log.info("Duplicate pilot id found {}", pilotInfoDTO.getId());
				continue;
			}
			pilotsFetched.add(pilotInfoDTO.getId());
			if (null == pilotInfoDTO.getDrivingPilot()) {
				pilotInfoDTO.setDrivingPilot(false);
			}

			// separating the dry, double and primary pilots from the list
			if (pilotInfoDTO.getPilotRole().equals(PilotRole.DRY_RUN)) {
				pilotInfoDTO.setDrivingPilot(false);
				dryPilots.add(pilotInfoDTO);
			} else if (pilotInfoDTO.getPilotRole().equals(PilotRole.DOUBLE_DRIVER)) {
				doubleDriverPilots.add(pilotInfoDTO);
			} else if (pilotInfoDTO.getPilotRole().equals(PilotRole.PRIMARY)) {
				primaryPilots.add(pilotInfoDTO);
			} else {
				throw new Exception("Unexpected pilot role " + pilotInfoDTO.toString());
			}
		}
		List<BasicPilotInfoDTO> finalPilots = new ArrayList<>();

		// keeping primary pilot driving
		if (primaryPilots.size() == 1) {
			if (!CollectionUtils.isEmpty(doubleDriverPilots)) {
				throw new Exception("Cannot have both primary and double driver pilots!!");
			}
			primaryPilots.get(0).setDrivingPilot(true);

			finalPilots.add(primaryPilots.get(0));
			finalPilots.addAll(dryPilots);
		} else {
			if (doubleDriverPilots.size() != 2) {
				throw new Exception("Not a valid combination of pilot role");
			}
			if (!CollectionUtils.isEmpty(primaryPilots)) {
				throw new Exception("Cannot have both primary and double driver pilots!!");
			}

			// If both double drivers were sent with the same driving flag, whether both true or
			// both false, the first in the list is made driving and the second non-driving.
			// Otherwise the flags sent are kept.
			if (doubleDriverPilots.get(0).getDrivingPilot() == doubleDriverPilots.get(1).getDrivingPilot()) {
				// one of them must be driving and other can be non driving
				doubleDriverPilots.get(0).setDrivingPilot(true);
				doubleDriverPilots.get(1).setDrivingPilot(false);
			}

			finalPilots.addAll(doubleDriverPilots);
			finalPilots.addAll(dryPilots);
		}
		return finalPilots;
	}

	/**
	 * V2 normalisation. The vehicle's current mapped pilot must exist and be active, and it is the
	 * only pilot accepted as PRIMARY. Roles are first corrected from each pilot's primary flag, so
	 * a flagged pilot sent as DOUBLE_DRIVER becomes PRIMARY, and an unflagged pilot sent as
	 * PRIMARY becomes DOUBLE_DRIVER.
	 */
	private List<BasicPilotInfoDTO> checkAndUpdateDrivingPilotV2(List<BasicPilotInfoDTO> pilotsAssociated,String vehicleNumber)
			throws Exception {
		if (CollectionUtils.isEmpty(pilotsAssociated)) {
			return new ArrayList<>();
		}
		List<BasicPilotInfoDTO> primaryPilots = new ArrayList<>();
		List<BasicPilotInfoDTO> doubleDriverPilots = new ArrayList<>();
		List<BasicPilotInfoDTO> dryPilots = new ArrayList<>();


		List<Long> pilotsFetched = new ArrayList<>();

		if(Objects.isNull(vehicleNumber)){
			throw new Exception("Vehicle number can't be null");
		}
		PilotVehicleMapping pvMapping= pilotVehicleMappingService.getCurrentPVMappingForVehicle(vehicleNumber);
		if(Objects.isNull(pvMapping) || Objects.isNull(pvMapping.getPilotId())){
			throw new Exception("Vehicle is not mapped with any pilot");
		}
		User pPilot= userService.findByIdAndIsActive(pvMapping.getPilotId());
		if(Objects.isNull(pPilot)){
			throw new Exception("Mapped pilot can't be null");
		}

		for(BasicPilotInfoDTO pilotInfoDTO : pilotsAssociated){
			// The duplicate check runs before the null checks. Only the first entry for an id is
			// validated and used.
			if (pilotsFetched.contains(pilotInfoDTO.getId())) {
				log.info("Duplicate pilot id found {}", pilotInfoDTO.getId());
				continue;
			}
			if(Objects.isNull(pilotInfoDTO.getIsPrimaryPilot()) || Objects.isNull(pilotInfoDTO.getPilotRole())){
				throw new Exception("Pilot role or is_primary pilot can't be null");
			}
			if(BooleanUtils.isTrue(pilotInfoDTO.getIsPrimaryPilot()) && pilotInfoDTO.getPilotRole().equals(PilotRole.DOUBLE_DRIVER)) {
				pilotInfoDTO.setPilotRole(PilotRole.PRIMARY);
			} else if(pilotInfoDTO.getPilotRole()==PilotRole.PRIMARY && BooleanUtils.isFalse(pilotInfoDTO.getIsPrimaryPilot())){
				pilotInfoDTO.setPilotRole(PilotRole.DOUBLE_DRIVER);
			}
			pilotsFetched.add(pilotInfoDTO.getId());
			if (Objects.isNull(pilotInfoDTO.getDrivingPilot())) {
				pilotInfoDTO.setDrivingPilot(false);
			}
			switch (pilotInfoDTO.getPilotRole()){
				case DRY_RUN:
					if(BooleanUtils.isTrue(pilotInfoDTO.getIsPrimaryPilot())){
						throw new PrimeException("Primary pilot can not be allocated for dry run");
					}
					pilotInfoDTO.setDrivingPilot(false);
					dryPilots.add(pilotInfoDTO);
					break;
				case DOUBLE_DRIVER:
					doubleDriverPilots.add(pilotInfoDTO);
					break;
				case PRIMARY:
					if(Objects.nonNull(pvMapping.getPilotId()) && BooleanUtils.isFalse(pvMapping.getPilotId().equals(pilotInfoDTO.getId()))){
						throw new PrimeException("%s is not mapped to %s.Please onboard pilot %s on vehicle %s.", pilotInfoDTO.getEmpCode(), vehicleNumber, pPilot.getEmpCode(), vehicleNumber);
					}
					primaryPilots.add(pilotInfoDTO);
					break;
				default:
					throw new PrimeException("Unexpected pilot role pilotInfoDTO:"+pilotInfoDTO);
			}
		}
		log.info("primarypilot :{},doublePilots:{}", primaryPilots, doubleDriverPilots);
		List<BasicPilotInfoDTO> finalPilots = new ArrayList<>();
		// Exactly one primary is required. For example, [P mapped, D] returns [D driving, P
		// non-driving]. A double driver is included only when exactly one is present. Dry runs
		// come next, and the primary is always added last.
		if(primaryPilots.size()==1) {
			BasicPilotInfoDTO primaryPilot= primaryPilots.get(0);
			primaryPilot.setDrivingPilot(true);
			if(doubleDriverPilots.size()==1) {
				BasicPilotInfoDTO doubleDriverPilot = doubleDriverPilots.get(0);
				primaryPilot.setDrivingPilot(false);
				doubleDriverPilot.setDrivingPilot(true);
				finalPilots.add(doubleDriverPilot);
			}
			if(!CollectionUtils.isEmpty(dryPilots)) {
				finalPilots.addAll(dryPilots);
			}
			finalPilots.add(primaryPilot);

			return finalPilots;
		}
		// Zero or several primaries end here, with a message naming the mapped pilot to be
		// onboarded.
		throw new PrimeException("Please onboard %s as primary pilot first on vehicle:%s",pPilot.getEmpCode(),vehicleNumber);
	}
	

	/**
	 * Sends a WhatsApp message to the contact number of the primary pilot on the same allocation.
	 * It returns quietly when inputs are missing, when there is no primary activity, or when the
	 * primary pilot has no contact number.
	 */
	private void creatRelayPilotWhatsappNotification(PilotActivity relayPilotActivity, User relayPilot) {
		if( Objects.isNull(relayPilotActivity) || Objects.isNull(relayPilot)) {
		  log.info("notification can't be send as relaypilotActivity {} or relayPilot {} details are null", relayPilotActivity,relayPilot);
          return ;
       }

	    PilotActivity primaryPilotActivity = activityService.getPrimaryPilotActivity(relayPilotActivity.getId());
	    		if(Objects.isNull(primaryPilotActivity)) {
	    			log.info("No primary pilot exsits for activity");
				return ;
        }	
	      Long userId  = primaryPilotActivity.getPilotId();
          User primaryPilot = userService.findByIdAndIsActive(userId);
          
          if(Objects.nonNull(primaryPilot) && Objects.nonNull(primaryPilot.getContactNo())) {
              String contactNumber = primaryPilot.getContactNo(); 
              String sourceCode= null;
              String destinationCode = null;
              
              
              // Source and destination cities are looked up only when the relay leg ends at a
              // pitstop and both node ids are present. Otherwise null codes are passed on. Node
              // ids are matched against hub ids.
              if(Objects.nonNull(relayPilotActivity.getStartNodeId()) && Objects.nonNull(relayPilotActivity.getEndNodeId())
                  &&  Objects.nonNull(relayPilotActivity.getEndNodeType()) && Objects.equals(NodeType.PITSTOP, relayPilotActivity.getEndNodeType())) {
                  List<Hub>  hubs = hubService.findByHubIdIn(Arrays.asList(relayPilotActivity.getStartNodeId(),relayPilotActivity.getEndNodeId()));
                  sourceCode = hubs.stream().filter(hub -> Objects.equals(hub.getId(),relayPilotActivity.getStartNodeId())).map(Hub::getCity).findAny().orElse(null);
                  destinationCode = hubs.stream().filter(hub -> Objects.equals(hub.getId(),relayPilotActivity.getEndNodeId())).map(Hub::getCity).findAny().orElse(null);
                  }
              
              whatsappNotificationService.generateWhatsappNotificationForRelayPilotActivity(contactNumber, relayPilot,sourceCode, destinationCode);
          }
    }

}
