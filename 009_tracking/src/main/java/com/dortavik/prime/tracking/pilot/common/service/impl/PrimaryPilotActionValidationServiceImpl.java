/*
 * Rejects an activity-end action by a primary pilot when the vehicle's latest reported location is
 * 20 km or more from the hub or client warehouse named in the request. validatePilotActivityAction
 * runs the inherited request check, then validateTripActivityForPrimaryPilot passes through a
 * chain of guards: primary-pilot flag, the VALIDATE_PRIMARY_PILOT_ACTION property, action type and
 * node type. It then resolves the vehicle number from the activity, fetches the location from
 * chronosService and compares it with the node's coordinates. A missing activity, vehicle number
 * or rejected sensor data lets the action through, while a node that is too far away or not found
 * raises InvalidActionException.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Qualifier("primaryPilotActionValidationService")
public class PrimaryPilotActionValidationServiceImpl extends ActionValidationService {

	private static final Logger log = LoggerFactory.getLogger(PrimaryPilotActionValidationServiceImpl.class);

	private final PrimePropertyService primePropertyService;

	private final ChronosService chronosService;

	private final ActivityService activityService;

	private final HubService hubService;

	private final ClientWarehouseService clientWarehouseService;

	/**
	 * Action validation only work for this actionType of request
	 **/
	private final List<PilotDutyActionType> pilotDutyActionTypeList =
			Collections.singletonList(PilotDutyActionType.ACTIVITY_END);

	/**
	 * Action validation only work for this node type
	 **/
	private List<NodeType> nodeTypeList = Arrays.asList(NodeType.PITSTOP, NodeType.CLIENT_WAREHOUSE);

	@Override
	public void validatePilotActivityAction(PilotDutyActionType actionType, User pilot, PilotDuty duty,
											PilotActionRequestDTO actionRequestDTO) throws InvalidActionException {
		// Inherited check; when it returns false, the location check is skipped and the method
		// returns without throwing.
		boolean actionDto = validateActionDto(actionType, pilot, duty, actionRequestDTO);

		if (actionDto) {
			log.info("Validated action dto for pilotId {}", pilot.getId());
			this.logActionInfo(pilot, actionRequestDTO);

			//validating trip activity for primary pilot
			validateTripActivityForPrimaryPilot(actionType, pilot, actionRequestDTO);
		}

	}

	/**
	 * validating trip activity for primary pilot, request should be valid only if vehicle current location is near the location where the activity ended
	 *
	 * @param actionType
	 * @param pilot
	 * @param actionDto
	 * @throws InvalidActionException
	 */
	private void validateTripActivityForPrimaryPilot(PilotDutyActionType actionType, User pilot,
													 PilotActionRequestDTO actionDto) throws InvalidActionException {
		// isTrue treats a null flag as false, so pilots whose primary flag is unset are never
		// location-checked.
		if (BooleanUtils.isTrue(pilot.getIsPrimaryPilot())) {
			// A missing property falls back to false, so the check runs only when the property is
			// switched on.
			boolean validateAction = primePropertyService
					.getBoolean(PrimePropertyName.VALIDATE_PRIMARY_PILOT_ACTION, false);
			if (validateAction) {
				log.info("Validation for prime pilot action is true");
				// Both must match: the action must be ACTIVITY_END and the node a PITSTOP or
				// CLIENT_WAREHOUSE.
				if (pilotDutyActionTypeList.contains(actionType) && nodeTypeList.contains(actionDto.getNodeType())) {
					log.info("Activity is eligible for validating and activityId is {}", actionDto.getActivityId());
					String vehicleNumber = getVehicleNumberForActivity(actionDto.getActivityId());
					// Null when the activity id is null, no activity is found or it carries no
					// vehicle number; in each case the action is accepted unchecked.
					if (vehicleNumber != null) {
						log.info("Getting vehicle sensor info for vehicle number {} and activityId {}", vehicleNumber,
								actionDto.getActivityId());
						ProcessedSensorData processedSensorData = chronosService.getVehicleLocationDetails(vehicleNumber);
						// Inherited check on the fetched data; if it rejects the data, the action
						// is accepted without comparing distances.
						if (validateProcessedSensorData(processedSensorData)) {
							log.info("Location fetched for pilotId {} and activityId {}", pilot.getId(),
									actionDto.getActivityId());
							// The only path that throws; a false result comes from a node that is
							// too far away or cannot be found.
							if (!isValidAction(actionDto.getNodeId(), actionDto.getNodeType(), processedSensorData)) {
								throw new InvalidActionException(ErrorCode.INVALID_ACTION_LOCATION_INVALID);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checking current location of vehicle is near to location where activity end
	 *
	 * @param nodeId
	 * @param nodeType
	 * @param processedSensorData
	 * @return boolean
	 */
	private boolean isValidAction(Long nodeId, NodeType nodeType, ProcessedSensorData processedSensorData) {
		// Node types outside nodeTypeList skip the switch and fall through to true.
		if (nodeTypeList.contains(nodeType)) {
			switch (nodeType) {
				case PITSTOP:
					// A hub that cannot be found yields false, so the caller rejects the action.
					Hub hub = hubService.findByHubId(nodeId);
					return hub != null && isLocationNearNode(hub.getLatitude(), hub.getLongitude(),
							processedSensorData.getLatitude(), processedSensorData.getLongitude());
				case CLIENT_WAREHOUSE:
					// Only active warehouses are looked up, so an inactive or unknown warehouse id
					// yields false and the action is rejected.
					ClientWarehouse clientWarehouse = clientWarehouseService.getByIdAndIsActiveIsTrue(nodeId);
					return clientWarehouse != null && isLocationNearNode(clientWarehouse.getLatitude(),
							clientWarehouse.getLongitude(), processedSensorData.getLatitude(),
							processedSensorData.getLongitude());

			}
		}
		return true;
	}

	/**
	 * Checking the distance between current location and node location is below 20000 m
	 *
	 * @param latitude
	 * @param longitude
	 * @param nodeLatitude
	 * @param nodeLongitude
	 * @return boolean
	 */
	private boolean isLocationNearNode(Double latitude, Double longitude, Double nodeLatitude, Double nodeLongitude) {
		double distance = HaversineDistance
				.distanceInKilometers(latitude, longitude, nodeLatitude, nodeLongitude);
		// Kilometres are converted to metres and compared strictly: 19.5 km gives 19500 and
		// passes, while exactly 20 km gives 20000 and fails.
		return distance * 1000 < 20000;
	}

	/**
	 * Getting vehicle number for passed activity
	 *
	 * @param activityId
	 * @return String
	 */
	private String getVehicleNumberForActivity(Long activityId) {
		// Without an id, no lookup is made and null is returned.
		if (activityId != null) {

			PilotActivity pilotActivity = activityService.getById(activityId);
			if (pilotActivity != null) {
				return pilotActivity.getVehicleNumber();
			}
		}

		// Reached both for a null id and for an id that matches no stored activity.
		log.info("Getting activityId as null");
		return null;
	}

	/**
	 * The names listed match the parameter order so that property-based binding can map arguments,
	 * and Spring injects all five services through this constructor.
	 */
	@ConstructorProperties({"primePropertyService", "chronosService", "activityService", "hubService",
			"clientWarehouseService"})
	@Autowired
	public PrimaryPilotActionValidationServiceImpl(final PrimePropertyService primePropertyService,
												   final ChronosService chronosService, final ActivityService activityService, final HubService hubService,
												   final ClientWarehouseService clientWarehouseService) {
		this.primePropertyService = primePropertyService;
		this.chronosService = chronosService;
		this.activityService = activityService;
		this.hubService = hubService;
		this.clientWarehouseService = clientWarehouseService;
	}
}
