/*
 * Vehicle pool cache keyed by vehicle number, with reads, refreshes and trip queries over each
 * vehicle's ordered trackings. The queries find trackings that leave a node in an ETD window and
 * still need pilots or can seat dry-run pilots, and how a vehicle's trackings continue after a
 * given one.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.hazelcast.query.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The vehicle pool cache service, implemented by DerivedVehiclePoolCacheServiceImpl.
 */
public interface VehiclePoolCacheService {
  VehicleCacheObject getCachedObject(String vehicleNumber);
  Map<String, VehicleCacheObject> get();
  Map<String, VehicleCacheObject> get(Predicate<String, VehicleCacheObject> predicate);
  VehicleCacheObject get(String vehicleNumber, boolean useCache);
  String getCacheKey();
  void init();
  void clear();
  VehicleCacheObject getNonCachedObject(String vehicleNumber);
  /**
   * dryRunMatch uses only the first element of each pair and sorts those trackings by ETD itself.
   */
  List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getDryRunAssignableTrackingDto(DateTime etdStartTimestamp, DateTime etdEndTimestamp, NodeDto startNodeDto, NodeDto endNodeDto);
  VehicleCacheObject update(String vehicleNumber);
  VehicleCacheObject update(String vehicleNumber, List<TrackingDto> trackingDtos);
  VehicleCacheObject hardUpdate(String vehicleNumber);
  Map<String, VehicleCacheObject> get(Collection<String> vehicleNumbers, boolean useCache);
  /**
   * Each pair holds a trip's tracking at startNodeDto and later trackings of the vehicle; match
   * reads their nodes as destinations and passes a null endNodeDto.
   */
  List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> getAssignableTrackingDto(DateTime etdStartTimestamp, DateTime etdEndTimestamp, NodeDto startNodeDto, NodeDto endNodeDto);
  ExtendedTrackingDtoV2 getNextTrackingDto(NodeDto endNodeDto, List<ExtendedTrackingDtoV2> orderedTrackings, ExtendedTrackingDtoV2 trackingDto, Boolean isForDryRun);
  ExtendedTrackingDtoV2 getLastTrackingOfTrip(NodeDto endNodeDto, List<ExtendedTrackingDtoV2> orderedTrackings, ExtendedTrackingDtoV2 trackingDto);
}
