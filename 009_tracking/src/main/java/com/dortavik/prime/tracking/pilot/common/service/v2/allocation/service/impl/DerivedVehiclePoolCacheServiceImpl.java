/*
 * Serves vehicle-pool cache reads and refreshes by calling a remote pilot service over REST, and
 * derives candidate tracking pairs from the pool it fetches. Each remote method appends a path to
 * the configured base URL, calls the injected REST client, and turns a missing response into null
 * or an empty map. The two assignable-tracking searches fetch the whole pool, pick for each
 * vehicle the lowest-sequence tracking at the start node inside the ETD window, then use
 * getNextTrackingDto (and, for trips, getLastTrackingOfTrip) to find the stops that follow. Apart
 * from the logger, the only state is the base URL and the client.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.hazelcast.query.Predicate;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The bean is registered only when the "productionschedule" Spring profile is active.
 */
@Service
@Profile("productionschedule")
public class DerivedVehiclePoolCacheServiceImpl implements VehiclePoolCacheService {

    private static final Logger log = LoggerFactory.getLogger(DerivedVehiclePoolCacheServiceImpl.class);

    /**
     * Base address injected from the pilot.internalurl property; every endpoint path below is
     * appended to it by string concatenation.
     */
    @Value("${pilot.internalurl}")
    private String PILOT_BASE_URL;

    @Autowired
    private IPrimeRestClient primeRestClient;

    @Override
    public VehicleCacheObject getCachedObject(String vehicleNumber) {
        // Reads through the cache by delegating with useCache set to true.
        return get(vehicleNumber, true);
    }

    @Override
    public Map<String, VehicleCacheObject> get() {
        // The anonymous subclass keeps the full nested generic type at runtime, so the response
        // can be read as a map of cache objects rather than a raw type.
        ParameterizedTypeReference<PrimeResponse<Map<String, VehicleCacheObject>>> typeReference =
                new ParameterizedTypeReference<PrimeResponse<Map<String, VehicleCacheObject>>>() {
                };
        PrimeResponse<Map<String, VehicleCacheObject>> mapPrimeResponse =
                primeRestClient.get(PILOT_BASE_URL + "/cache/vehicle-pool", null, typeReference, false, false);
        // A null response or null body yields a new mutable empty map, so callers such as
        // get(predicate) can still remove entries from it.
        if (null == mapPrimeResponse || null == mapPrimeResponse.getResponse()) {
            return new HashMap<>();
        }
        return mapPrimeResponse.getResponse();
    }

    @Override
    public Map<String, VehicleCacheObject> get(Predicate<String, VehicleCacheObject> predicate) {
        Map<String, VehicleCacheObject> map = get();
        // Filtering happens locally after the whole pool is fetched; the predicate is applied to
        // each map entry and non-matching entries are removed in place.
        map.entrySet().removeIf(e -> !predicate.apply(e));
        return map;
    }

    @Override
    public VehicleCacheObject get(String vehicleNumber, boolean useCache) {
        ParameterizedTypeReference<PrimeResponse<VehicleCacheObject>> typeReference =
                new ParameterizedTypeReference<PrimeResponse<VehicleCacheObject>>() {
                };
        // The useCache flag goes into the query string, and vehicleNumber is passed as the
        // trailing argument for the {id} placeholder.
        PrimeResponse<VehicleCacheObject> mapPrimeResponse = primeRestClient
                .get(PILOT_BASE_URL + "/cache/vehicle-pool/{id}?useCache=" + useCache, null, typeReference, false, false,
                        vehicleNumber);
        // Returns null when there is no response at all; otherwise returns the body, which may
        // itself be null.
        return null == mapPrimeResponse ? null : mapPrimeResponse.getResponse();
    }

    @Override
    public String getCacheKey() {
        log.info("NOT IMPLEMENTED!");
        return null;
    }

    @Override
    public void init() {
        log.info("NOT IMPLEMENTED!");
    }

    @Override
    public void clear() {
        log.info("NOT IMPLEMENTED!");
    }

    @Override
    public VehicleCacheObject getNonCachedObject(String vehicleNumber) {
        log.info("NOT IMPLEMENTED!");
        return null;
    }

    @Override
    public List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getDryRunAssignableTrackingDto(
            DateTime etdStartTimestamp, DateTime etdEndTimestamp, NodeDto startNodeDto, NodeDto endNodeDto) {
        // Each vehicle adds at most one pair, and vehicles with no match add nothing; unlike
        // getAssignableTrackingDto, an exception from one vehicle is not caught here.
        List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> result = new LinkedList<>();

        Map<String, VehicleCacheObject> vehicleCacheObjectMap = get();
        for (VehicleCacheObject vehicleCacheObject : vehicleCacheObjectMap.values()) {
            Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> pairOptional =
                    getDryRunAssignablePair(etdStartTimestamp, etdEndTimestamp, startNodeDto, endNodeDto,
                            vehicleCacheObject.getOrderedTrackingsV2());
            pairOptional.ifPresent(result::add);
        }
        return result;
    }

    private Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getDryRunAssignablePair(
            DateTime etdStartTimestamp, DateTime etdEndTimestamp, NodeDto startNodeDto, NodeDto endNodeDto,
            List<ExtendedTrackingDtoV2> orderedTrackings) {
        // The dry run looks only at trackings that already have a pilot; the ETD window is
        // inclusive at both ends, and among matches the lowest local sequence wins, so trackings
        // with sequences 3 and 5 both at the start node give 3.
        Optional<ExtendedTrackingDtoV2> first = orderedTrackings.stream().filter(t ->
                !t.getEtd().isBefore(etdStartTimestamp) &&
                        !t.getEtd().isAfter(etdEndTimestamp) &&
                        t.getNodeDto().equals(startNodeDto) &&
                        t.pilotAssigned()
        ).min(Comparator.comparing(ExtendedTrackingDtoV2::getLocalSequence));
        if (first.isPresent()) {
            List<ExtendedTrackingDtoV2> nextTrackings = new ArrayList<>();
            // Passing true makes getNextTrackingDto discard a next tracking from a different
            // journey.
            ExtendedTrackingDtoV2 nextTrackingDto = getNextTrackingDto(endNodeDto, orderedTrackings, first.get(), true);
            // The next tracking must also share the journey type and must not be at a client
            // warehouse; otherwise the list stays empty and the vehicle yields no pair.
            if (null != nextTrackingDto && nextTrackingDto.getJourneyId().equals(first.get().getJourneyId()) &&
                    nextTrackingDto.getJourneyType().equals(first.get().getJourneyType()) &&
                    !nextTrackingDto.getNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
                nextTrackings.add(nextTrackingDto);
            }
            if (!CollectionUtils.isEmpty(nextTrackings)) {
                return Optional.of(new Pair(first.get(), nextTrackings));
            }
        }
        return Optional.empty();
    }

    @Override
    public VehicleCacheObject update(String vehicleNumber) {
        ParameterizedTypeReference<PrimeResponse<VehicleCacheObject>> typeReference =
                new ParameterizedTypeReference<PrimeResponse<VehicleCacheObject>>() {
                };
        PrimeResponse<VehicleCacheObject> mapPrimeResponse = primeRestClient
                .post(PILOT_BASE_URL + "/cache/vehicle-pool/{id}",
                        null, typeReference, false, false, vehicleNumber);
        return null == mapPrimeResponse ? null : mapPrimeResponse.getResponse();
    }

    @Override
    public VehicleCacheObject update(String vehicleNumber, List<TrackingDto> trackingDtos) {
        log.info("NOT IMPLEMENTED!");
        return null;
    }

    @Override
    public VehicleCacheObject hardUpdate(String vehicleNumber) {
        return null;
    }

    @Override
    public Map<String, VehicleCacheObject> get(Collection<String> vehicleNumbers, boolean useCache) {
        // A null or empty collection returns an empty map without any remote call.
        if (CollectionUtils.isEmpty(vehicleNumbers)) {
            return new HashMap<>();
        }
        ParameterizedTypeReference<PrimeResponse<Map<String, VehicleCacheObject>>> typeReference =
                new ParameterizedTypeReference<PrimeResponse<Map<String, VehicleCacheObject>>>() {
                };
        // The vehicle numbers are copied into a list and sent to the bulk endpoint; a missing
        // response or body gives an empty map.
        PrimeResponse<Map<String, VehicleCacheObject>> mapPrimeResponse =
                primeRestClient.post(PILOT_BASE_URL + "/cache/vehicle-pool-bulk", null,
                        new ArrayList<>(vehicleNumbers), typeReference, false, false);
        if (null == mapPrimeResponse || null == mapPrimeResponse.getResponse()) {
            return new HashMap<>();
        }
        return mapPrimeResponse.getResponse();
    }

    @Override
    public List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getAssignableTrackingDto(
            DateTime etdStartTimestamp,
            DateTime etdEndTimestamp, NodeDto startNodeDto, NodeDto endNodeDto) {
        List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> result = new LinkedList<>();

        Map<String, VehicleCacheObject> vehicleCacheObjectMap = get();
        for (VehicleCacheObject vehicleCacheObject : vehicleCacheObjectMap.values()) {
            // Each vehicle is wrapped separately so that bad data on one vehicle is logged and
            // skipped instead of aborting the search for every other vehicle.
            try {
                Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> pairOptional =
                        getAssignablePair(etdStartTimestamp, etdEndTimestamp, startNodeDto, endNodeDto,
                                vehicleCacheObject.getOrderedTrackingsV2());
                pairOptional.ifPresent(result::add);
            } catch (Exception e) {
                log.error("Exception while fetching vehicle pair for {} ", vehicleCacheObject.getVehicleNumber(), e);
            }
        }
        return result;
    }

    private Optional<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getAssignablePair(
            DateTime etdStartTimestamp,
            DateTime etdEndTimestamp, NodeDto startNodeDto, NodeDto endNodeDto,
            List<ExtendedTrackingDtoV2> orderedTrackings) {
        // Candidates must fall in the inclusive ETD window, must not have departed yet (no actual
        // out time), must not have client code "MTRF" in any case, must be at the start node and
        // must have no pilot; the lowest local sequence is chosen.
        Optional<ExtendedTrackingDtoV2> first = orderedTrackings.stream().filter(t ->
                !t.getEtd().isBefore(etdStartTimestamp) && !t.getEtd().isAfter(etdEndTimestamp)
                        && null == t.getActualOutTimestamp() && !"MTRF".equalsIgnoreCase(t.getClientCode())
                        && t.getNodeDto().equals(startNodeDto) && !t.pilotAssigned()
        ).min(Comparator.comparing(ExtendedTrackingDtoV2::getLocalSequence));
        if (first.isPresent()) {
            List<ExtendedTrackingDtoV2> nextTrackings = new ArrayList<>();
            // Passing false lets the next tracking belong to another journey.
            ExtendedTrackingDtoV2 nextTrackingDto = getNextTrackingDto(endNodeDto, orderedTrackings, first.get(), false);
            if (null != nextTrackingDto) {
                // When the first tracking already names a next tracking id, only that tracking is
                // accepted; a null id accepts whatever was found.
                if (first.get().getNextTrackingId() == null || first.get().getNextTrackingId()
                        .equals(nextTrackingDto.getId())) {
                    nextTrackings.add(nextTrackingDto);
                }
                // For a TRIP whose found next tracking leaves the trip (different journey id or
                // type), the trip's last tracking is also offered, under the same next-id rule.
                if (first.get().getJourneyType().equals(JourneyType.TRIP) && (!nextTrackingDto.getJourneyId()
                        .equals(first.get().getJourneyId()) || !nextTrackingDto.getJourneyType()
                        .equals(first.get().getJourneyType()))) {
                    ExtendedTrackingDtoV2 lastTrackingOfTrip = getLastTrackingOfTrip(endNodeDto, orderedTrackings,
                            first.get());
                    if (lastTrackingOfTrip != null && (first.get().getNextTrackingId() == null || first.get()
                            .getNextTrackingId().equals(lastTrackingOfTrip.getId())))
                        nextTrackings.add(lastTrackingOfTrip);
                }
                // distinct drops the second candidate when it equals the first; a pair is returned
                // whenever a next tracking was found, so its list can be empty after the next-id
                // checks.
                return Optional.of(new Pair(first.get(),
                        nextTrackings.stream().distinct().collect(Collectors.toList())));
            }
        }
        return Optional.empty();
    }

    @Override
    public ExtendedTrackingDtoV2 getNextTrackingDto(NodeDto endNodeDto,
            List<ExtendedTrackingDtoV2> orderedTrackings,
            ExtendedTrackingDtoV2 trackingDto, Boolean isForDryRun) {
        ExtendedTrackingDtoV2 nextTrackingDto = null;
        // Only entries with a larger local sequence than the given tracking are considered, and
        // nextT is the neighbour by list position. Without an end node, the first later pitstop
        // wins, or else the last element: with later entries 5 (warehouse) and 6 (warehouse,
        // last), the result is 6.
        for (int i = 0; i < orderedTrackings.size(); i++) {
            ExtendedTrackingDtoV2 t = orderedTrackings.get(i);
            ExtendedTrackingDtoV2 nextT = (i == orderedTrackings.size() - 1) ? null : orderedTrackings.get(i + 1);
            if (t.getLocalSequence() > trackingDto.getLocalSequence()) {
                if (null == endNodeDto) {
                    if (NodeType.PITSTOP.equals(t.getNodeDto().getNodeType()) || null == nextT) {
                        nextTrackingDto = t;
                        break;
                    }
                } else {
                    // The node match is tested before the pitstop check, so an end node that is
                    // itself a pitstop is still returned.
                    if (t.getNodeDto().equals(endNodeDto)) {
                        nextTrackingDto = t;
                        break;
                    }
                    // A pitstop before the end node stops the search.
                    if (t.getNodeType().equals(NodeType.PITSTOP)) {
                        break;
                    }
                }
            }
        }
        // In dry-run mode a result from another journey becomes null.
        if (isForDryRun && nextTrackingDto != null && !nextTrackingDto.getJourneyId()
                .equals(trackingDto.getJourneyId())) {
            nextTrackingDto = null;
        }
        return nextTrackingDto;
    }

    @Override
    public ExtendedTrackingDtoV2 getLastTrackingOfTrip(NodeDto endNodeDto,
            List<ExtendedTrackingDtoV2> orderedTrackings, ExtendedTrackingDtoV2 trackingDto) {
        ExtendedTrackingDtoV2 nextTrackingDto = null;
        for (int i = 0; i < orderedTrackings.size(); i++) {
            ExtendedTrackingDtoV2 t = orderedTrackings.get(i);
            ExtendedTrackingDtoV2 nextT = (i == orderedTrackings.size() - 1) ? null : orderedTrackings.get(i + 1);
            // A match needs the end node (or none given) to equal the tracking's node or its
            // responsible node. It must also be a pitstop, be the last list element, or be a
            // client warehouse whose stop sequence is not followed by the next one: warehouse stop
            // 3 followed by stop 4 continues the scan, followed by stop 1 it ends the trip.
            if (t.getLocalSequence() > trackingDto.getLocalSequence()) {
                // The end node may match either the tracking's node or its responsible node
                if ((null == endNodeDto || endNodeDto.equals(t.getNodeDto()) || (t.getResponsibleNode() != null
                        && t.getResponsibleNode().equals(endNodeDto)))
                        && (NodeType.PITSTOP.equals(t.getNodeDto().getNodeType()) || (null == nextT || t
                        .getStopSequence()
                        .intValue() + 1 != nextT.getStopSequence().intValue() && NodeType.CLIENT_WAREHOUSE
                        .equals(t.getNodeDto()
                                .getNodeType())))) {
                    nextTrackingDto = t;
                    break;
                }
            }
        }
        // Null when no later tracking meets these conditions.
        return nextTrackingDto;
    }
}
