/*
 * Stores and queries non-trip journeys for a vehicle, each with its ordered VehicleNodeTracking
 * stop rows, and derives their status from actual placement, departure and arrival timestamps.
 * Most reads return only active rows, and deletion is soft: the active flag is cleared on the
 * non-trip and its stops. Creation flows createDirectDryRun → createDryRun → createNonTrip, which
 * fills stop timings, saves the non-trip, links every stop to it by journey type and id, saves the
 * stops and then syncs vehicle info. Delays shift the non-trip and all its stops by the same
 * offset.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.google.maps.model.LatLng;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.NodeSeqDto;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.dto.events.TripBaseEvent;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleDryRunCreationDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.EmailService;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.vehicle.common.converter.LineHaulDtoConverter;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.NonTripRepository;
import com.dortavik.prime.tracking.vehicle.common.service.NextTripRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.NonTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.events.EventSendingService;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class NonTripServiceImpl implements NonTripService {

	private static final Logger log = LoggerFactory.getLogger(NonTripServiceImpl.class);

	/**
	 * Used only after a non-trip is created, to sync the vehicle's info; failures there are logged
	 * and swallowed.
	 */
	@Autowired
	VehicleInfoService vehicleInfoService;

	@Autowired
	private NonTripRepository nonTripRepository;

	@Autowired
	private VehicleService vehicleService;

	@Autowired
	private VehicleNodeTrackingService vehicleNodeTrackingService;
	
	@Autowired
	private PrimeNodeService primeNodeService;
	
	/**
	 * Receives the asynchronous delete event built in deleteNonTrip.
	 */
	@Autowired
	private EventSendingService vehicleEventSendingService;

	@Autowired
	private EmailService emailService;

	/**
	 * Told about each deleted non-trip so its next-trip relations can react.
	 */
	@Autowired
	private NextTripRelationService nextTripRelationService;

	@Override
	public List<NonTrip> getNonTripWithDepartureTimeBetween(String vehicleNumber, DateTime departureMinTime,
			DateTime departureMaxTime) {
		// The range is matched against the scheduled placement timestamp of active rows, not the
		// departure timestamp.
		return nonTripRepository.
				findByVehicleNumberAndSchPlacementTimestampBetweenAndIsActiveIsTrue(
						vehicleNumber, departureMinTime, departureMaxTime);
	}

	@Override
	public NonTrip getNonTrip(Long nonTripId) {
		// Returns null for an unknown id; unlike the collection overload, this lookup does not
		// filter on the active flag.
		return nonTripRepository.findById(nonTripId).orElse(null);
	}

	@Override
	public List<NonTrip> getNonTrip(Collection<Long> nonTripIds) {
		// A null or empty id collection yields null rather than an empty list, so callers must
		// null-check.
		if (CollectionUtils.isEmpty(nonTripIds)) {
			return null;
		}
		return nonTripRepository.findByIdInAndIsActiveIsTrue(nonTripIds);
	}

    @Override
    public NonTrip getNonTripForTimestamp(String vehicleNumber, DateTime timestamp) {
		// Only the most recently placed active non-trip is tested. The timestamp must fall after
		// its actual departure and, if it has arrived, before its arrival: departed 10:00 and
		// arrived 12:00 gives a match at 11:00 and null at 12:30.
		NonTrip latestNonTrip = nonTripRepository
				.findTopByVehicleNumberAndIsActiveIsTrueAndActPlacementTimestampIsNotNullOrderByActPlacementTimestampDesc(
						vehicleNumber);
		if (null != latestNonTrip && timestamp.isAfter(latestNonTrip.getActDepartureTimestamp())
				&& (latestNonTrip.getActArrivalTimestamp() == null
						|| timestamp.isBefore(latestNonTrip.getActArrivalTimestamp()))) {
            return latestNonTrip;
        }

        return null;
    }

    @Override
	public Map<Long, NonTrip> getNonTrips(List<VehicleNodeTracking> vehicleNodeTrackingList) {
		if (vehicleNodeTrackingList == null || vehicleNodeTrackingList.isEmpty()) {
			return new HashMap<>();
		}
		// Only tracking rows of journey type NON_TRIP with a journey id contribute; rows of other
		// journeys are ignored.
		List<Long> idList = vehicleNodeTrackingList.stream().
				filter(x -> JourneyType.NON_TRIP == x.getJourneyType() && x.getJourneyId() != null).
				map(x -> x.getJourneyId()).
				collect(Collectors.toList());
		if (idList == null || idList.isEmpty()) {
			return new HashMap<>();
		}

		List<NonTrip> nonTrips = nonTripRepository.findByIdInAndIsActiveIsTrue(idList);
		if (nonTrips == null || nonTrips.isEmpty()) {
			return new HashMap<>();
		}
		// Keyed by non-trip id so callers can look up each tracking row's journey; ids that are
		// inactive or not found are absent from the map.
		return nonTrips.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
	}

	@Override
	public NonTrip getRunningNonTripForVehicle(String vehicleNumber) {
		// Running means actually departed but not yet arrived; if several match, the first in
		// repository order is returned.
		List<NonTrip> runningNonTrip = nonTripRepository.
				findByVehicleNumberAndIsActiveIsTrueAndActDepartureTimestampIsNotNullAndActArrivalTimestampIsNull(
						vehicleNumber);
		if (!CollectionUtils.isEmpty(runningNonTrip)) {
			return runningNonTrip.get(0);
		}
		return null;
	}

	@Override
	public NonTrip getLatestRunningOrPlacedNonTrip(String vehicleNumber) {
		NonTrip latestVehicleNonTrip = getRunningNonTripForVehicle(vehicleNumber);
		// A placed but not yet departed non-trip is returned only when none is running. When one
		// is running, the running trip is returned.
		if (latestVehicleNonTrip == null) {
			// Placed means actually placed but not departed; the latest placement wins.
			return nonTripRepository.
					findTopByVehicleNumberAndIsActiveIsTrueAndActPlacementTimestampIsNotNullAndActDepartureTimestampIsNullOrderByActPlacementTimestampDesc(
							vehicleNumber);
		}
		return latestVehicleNonTrip;
	}

	@Override
	public List<NonTrip> getNonTrips(String vehicleNumber, VehicleDutyType vehicleDutyType, DateTime minSchDepartureTime) {
		// Only departures scheduled after the given time are returned, in ascending order of
		// scheduled departure.
		return nonTripRepository.findByVehicleNumberAndVehicleDutyTypeAndSchDepartureTimestampAfterAndIsActiveIsTrueOrderBySchDepartureTimestampAsc(
				vehicleNumber, vehicleDutyType, minSchDepartureTime);
	}

	@Override
	public List<NonTrip> getCurrentPlannedNonTrips(String vehicleNumber) {
		// Planned non-trips have a planned timestamp but neither an actual placement nor an actual
		// departure yet.
		return nonTripRepository.
				findByVehicleNumberAndPlannedTimestampIsNotNullAndActPlacementTimestampIsNullAndActDepartureTimestampIsNullAndIsActiveIsTrue(
						vehicleNumber);
	}

	@Override
	public List<Long> removeClosedNonTripIds(List<Long> ids) {
		// Keeps only ids that are still active and have no actual arrival; the query yields
		// BigInteger ids, which are converted to Long.
		return ListConversionUtils.convertBigIntegerToLong(nonTripRepository.
				findIdByIdInAndIsActiveIsTrueAndActArrivalTimestampIsNull(ids));
	}

	@Override
	@Transactional
	public LinehaulTripDto createNonTrip(NonTrip nonTrip, List<VehicleNodeTracking> vehicleNodeTrackings)
			throws PrimeException {
		// Fills scheduled in/out and ETA on each stop from the scheduled placement and departure.
		// It must run first, because the arrival default below reads the last stop's scheduled-in
		// time.
		vehicleNodeTrackingService.updateScheduledInOutAndEtaTimings(vehicleNodeTrackings,
				nonTrip.getVehicleNumber(), nonTrip.getVehicleType(), "TRF", nonTrip.getSchPlacementTimestamp(),
				nonTrip.getSchDepartureTimestamp());

		// When no departure is given, the scheduled departure equals the scheduled placement.
		if (nonTrip.getSchDepartureTimestamp() == null) {
			nonTrip.setSchDepartureTimestamp(nonTrip.getSchPlacementTimestamp());
		}
		if (nonTrip.getSchArrivalTimestamp() == null) {
			// Uses the last stop by list position, so the list must not be empty.
			nonTrip.setSchArrivalTimestamp(vehicleNodeTrackings.get(vehicleNodeTrackings.size() - 1)
					.getScheduledInTimestamp());
		}

		beforeCreateNonTrip(nonTrip, vehicleNodeTrackings);
		NonTrip savedNonTrip = nonTripRepository.save(nonTrip);
		// Copies the generated id back onto the caller's object so it matches the saved row.
		nonTrip.setId(savedNonTrip.getId());
		// The last stop is chosen by highest stopSequence rather than by list position.
		VehicleNodeTracking lastVnt = vehicleNodeTrackings.get(0);
		for (VehicleNodeTracking vnt : vehicleNodeTrackings) {
			vnt.setJourneyType(JourneyType.NON_TRIP);
			vnt.setJourneyId(savedNonTrip.getId());
			if (vnt.getStopSequence() > lastVnt.getStopSequence()) {
				lastVnt = vnt;
			}
		}
		// the arrival timestamp is taken from the ETA of the last stop
		nonTrip.setSchArrivalTimestamp(lastVnt.getEta());
		List<VehicleNodeTracking> savedVehicleNodeTrackings = vehicleNodeTrackingService.save(vehicleNodeTrackings);
		// Runs after both saves; because sync errors are caught inside, a sync failure does not
		// undo the creation.
		afterCreateNonTrip(savedNonTrip, savedVehicleNodeTrackings);
		return LineHaulDtoConverter.convertToLinehaulTripDto(savedNonTrip, savedVehicleNodeTrackings);
	}

	private void beforeCreateNonTrip(NonTrip nonTrip, List<VehicleNodeTracking> vehicleNodeTrackings) throws PrimeException {
	}

	private void afterCreateNonTrip(NonTrip nonTrip, List<VehicleNodeTracking> vehicleNodeTrackings) {
		try {
			vehicleInfoService.sync(nonTrip.getVehicleNumber());
		} catch (Exception ex) {
			log.error("Exception in Updating Redis for vehicle: {}", nonTrip.getVehicleNumber());
		}
	}

	/**
	 * Builds a two-stop route from startNode to endNode and delegates to the list overload.
	 */
	@Override
	public LinehaulTripDto createDirectDryRun(String vehicleNumber, DateTime startTime, IPrimeNode startNode,
			IPrimeNode endNode, VehicleDutyType dutyType) throws PrimeException {
		List<IPrimeNode> orderedNodeList = new ArrayList<>();
		orderedNodeList.add(startNode);
		orderedNodeList.add(endNode);
		return createDirectDryRun(vehicleNumber, startTime, orderedNodeList, dutyType);
	}

	@Override
	public LinehaulTripDto createDirectDryRun(String vehicleNumber, DateTime startTime, List<IPrimeNode> orderedNodes,
			VehicleDutyType dutyType) throws PrimeException {
		// All four inputs are required; any missing one throws PrimeException with the values in
		// the message.
		if (vehicleNumber == null || startTime == null || CollectionUtils.isEmpty(orderedNodes) || dutyType == null) {
			String err = String.format("Cannot create non trip. Parameters incomplete. %s %s %s %s", vehicleNumber,
					startTime, orderedNodes, dutyType);
			throw new PrimeException(err);
		}
		// Sequence numbers follow the caller's list order, starting at 0.
		int seq = 0;
		VehicleDryRunCreationDto request = new VehicleDryRunCreationDto();
		request.setDutyType(dutyType);
		request.setVehicleNumber(vehicleNumber);
		request.setScheduledDepartureTime(startTime);
		List<NodeSeqDto> nodeDtos = new ArrayList<>();
		for (IPrimeNode n : orderedNodes) {
			NodeSeqDto nodeSeqDto = new NodeSeqDto();
			nodeSeqDto.setNodeId(n.getNodeId());
			nodeSeqDto.setNodeType(n.getNodeType());
			nodeSeqDto.setSeq(seq++);
			nodeDtos.add(nodeSeqDto);
		}
		request.setNodeDtos(nodeDtos);
		return createDryRun(request);
	}

	@Override
	public LinehaulTripDto createDryRun(VehicleDryRunCreationDto requestDto) throws PrimeException {
		// Duty type is not checked here because a missing one defaults to DRYRUN below.
		if (CollectionUtils.isEmpty(requestDto.getNodeDtos()) || requestDto.getVehicleNumber() == null
				|| requestDto.getScheduledDepartureTime() == null) {
			throw new PrimeException("Incomplete Request parameters");
		}

		// The vehicle must exist and be active, and its type string must name a VehicleType
		// constant, or valueOf throws.
		Vehicle vehicle = vehicleService.findByVehicleNumberAndIsActiveIsTrue(requestDto.getVehicleNumber());
		if (vehicle == null) {
			String errorMsg = String.format("Vehicle %s not found.", requestDto.getVehicleNumber());
			log.error(errorMsg);
			throw new PrimeException(errorMsg);
		}
		log.info("DRY RUN fetching  {}, {}", requestDto.getNodeDtos().get(0).getNodeId(),
				requestDto.getNodeDtos().get(0).getNodeType());
		log.info("DRY RUN fetching start/end lat/long {}", requestDto.getNodeDtos().get(0).toString());

		GeometryFactory geometryFactory = new GeometryFactory();
		// Start and end points come from the first and last node entries in the order supplied.
		LatLng startPointLatLng = primeNodeService.getNodeLatLng(requestDto.getNodeDtos().get(0));
		LatLng endPointLatLng = primeNodeService.getNodeLatLng(requestDto.getNodeDtos().get(requestDto.getNodeDtos().size() - 1));
		log.info("DRY RUN fetched start/end lat/long {}", requestDto.getNodeDtos().get(0).toString());
		if (requestDto.getDutyType() == null) {
			requestDto.setDutyType(VehicleDutyType.DRYRUN);
		}
		NonTrip nt = new NonTrip();
		nt.setVehicleNumber(requestDto.getVehicleNumber());
		nt.setVehicleType(VehicleType.valueOf(vehicle.getVehicleType()));
		nt.setVehicleDutyType(requestDto.getDutyType());
		nt.setSchPlacementTimestamp(requestDto.getScheduledDepartureTime());
		nt.setSchDepartureTimestamp(requestDto.getScheduledDepartureTime());
		nt.setPlannedTimestamp(DateTime.now());
		// JTS coordinates take longitude as x and latitude as y, hence lng before lat.
		nt.setPlacementLocation(geometryFactory.createPoint(new Coordinate(startPointLatLng.lng, startPointLatLng.lat)));
		nt.setDestinationLocation(
				geometryFactory.createPoint(new Coordinate(endPointLatLng.lng, endPointLatLng.lat)));

		List<VehicleNodeTracking> vntList = new ArrayList<>();
		// After sorting, stops are renumbered 0, 1, 2 … so stop sequences are contiguous whatever
		// seq values were supplied.
		Collections.sort(requestDto.getNodeDtos());
		int seq = 0;
		for (NodeSeqDto nodeDto : requestDto.getNodeDtos()) {
			VehicleNodeTracking vnt = new VehicleNodeTracking(nt, nodeDto, seq++);
			vntList.add(vnt);
		}
		log.info("DRY RUN creating non trip ");
		LinehaulTripDto nonTrip = createNonTrip(nt, vntList);
		log.info("DRY RUN created non trip ");
		return nonTrip;
	}

	@Override
	public TripStatus getTripStatus(NonTrip nonTrip) {
		// Checks run from the latest milestone backwards. Arrival gives CLOSED, departure gives
		// RUNNING, placement gives PLACED and a scheduled placement gives PLANNED, so a departed
		// but unarrived non-trip is RUNNING. A null input or no timestamps gives null.
		if (nonTrip != null && nonTrip.getActArrivalTimestamp() != null) {
			return TripStatus.CLOSED;
		}
		if (nonTrip != null && nonTrip.getActDepartureTimestamp() != null) {
			return TripStatus.RUNNING;
		}
		if (nonTrip != null && nonTrip.getActPlacementTimestamp() != null) {
			return TripStatus.PLACED;
		}
		if (nonTrip != null && nonTrip.getSchPlacementTimestamp() != null) {
			return TripStatus.PLANNED;
		}
		return null;
	}

	/*
	 * Deletes Non-Trip by setting isActive False
	 */
	@Override
	public boolean deleteNonTrip(NonTrip nt) {
		NonTrip dbNT = getNonTrip(nt.getId());
		// Only an active row is deleted; an already inactive one returns false and sends no event.
		if (dbNT.getIsActive()) {
			log.info("Deleting trip: {}, {}", nt.getJourneyType(), nt.getId());
			dbNT.setIsActive(false);
			nonTripRepository.save(dbNT);
			// Stops are found by the journey type and id of the passed object, then all are
			// deactivated and saved in one batch.
			List<VehicleNodeTracking> vntList = vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(
					nt.getJourneyType(), nt.getId());
			vntList.forEach(x -> x.setIsActive(false));
			vehicleNodeTrackingService.save(vntList);
			TripBaseEvent tripEvent = new TripBaseEvent();
			// Old and new trip carry the same DTO, built after deactivation.
			tripEvent.setOldTrip(LineHaulDtoConverter.convertToLinehaulTripDto(dbNT, vntList));
			tripEvent.setNewTrip(tripEvent.getOldTrip());
			tripEvent.setEventTimestamp(DateTime.now());
			tripEvent.setEventType(PrimeEventType.TRIP_EVENT_TRIP_DELETE);
			vehicleEventSendingService.pushEventAsync(tripEvent);
			nextTripRelationService.onTripDelete(nt);
			return true;
		}
		return false;
	}

	/*
	 * Deletes list of nonTrip
	 */
	@Override
	public boolean deleteNonTrip(List<NonTrip> nts) {
		// Each entry is deleted independently, and the method returns true whatever the individual
		// results.
		for (NonTrip nt : nts) {
			deleteNonTrip(nt);
		}
		return true;
	}

	@Override
	public List<NonTrip> getNonTripWithPlacementTimestampAfter(String vehicleNumber, DateTime startTime) {
		return nonTripRepository.
				findByVehicleNumberAndSchPlacementTimestampIsNotNullAndSchPlacementTimestampAfterAndIsActiveIsTrueOrderBySchPlacementTimestampAsc(
						vehicleNumber, startTime);
	}

	@Override
	public void delayTripForStartTime(NonTrip nt, List<VehicleNodeTracking> vntList, DateTime newStartTime) {
		// The offset is the new start minus the scheduled placement, so a start moved from 10:00
		// to 10:30 shifts everything by +30 minutes.
		long deltaMillis = newStartTime.getMillis() - nt.getSchPlacementTimestamp().getMillis();
		delayTrip(nt, vntList, deltaMillis);
	}
	
	@Override
	public void delayTripForEndTime(NonTrip nt, List<VehicleNodeTracking> vntList, DateTime newEndTime) {
		VehicleNodeTracking vntLast = vntList.get(vntList.size() - 1);
		// The offset is measured from the ETA of the last stop by list position.
		long deltaMillis = newEndTime.getMillis() - vntLast.getEta().getMillis();
		delayTrip(nt, vntList, deltaMillis);
	}

	private void delayTrip(NonTrip nt, List<VehicleNodeTracking> vntList, long deltaMillis) {
		// shifts below 15 minutes are ignored
		if (Math.abs(deltaMillis) < 900000L) {
			return;
		}
		// The three scheduled timestamps must all be non-null, since each is shifted by the same
		// offset.
		nt.setSchPlacementTimestamp(nt.getSchPlacementTimestamp().plus(deltaMillis));
		nt.setSchDepartureTimestamp(nt.getSchDepartureTimestamp().plus(deltaMillis));
		nt.setSchArrivalTimestamp(nt.getSchArrivalTimestamp().plus(deltaMillis));
		nonTripRepository.save(nt);
		
		// Stops are shifted in memory first, then saved together in one batch.
		for (VehicleNodeTracking vnt: vntList) {
			vnt.setScheduledInTimestamp(vnt.getScheduledInTimestamp().plus(deltaMillis));
			vnt.setScheduledOutTimestamp(vnt.getScheduledOutTimestamp().plus(deltaMillis));
			vnt.setEta(vnt.getEta().plus(deltaMillis));
		}
		vehicleNodeTrackingService.save(vntList);
	}
}
