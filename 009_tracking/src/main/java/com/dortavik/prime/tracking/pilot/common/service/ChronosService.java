/*
 * Declares location and distance queries over vehicles, pilot location records and pitstops, and
 * extends the common tracking ChronosService, so an implementation must satisfy both contracts.
 * Results come back as a Double distance, ProcessedSensorData location snapshots, boolean
 * proximity checks, or a String from source matching.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;

import org.joda.time.DateTime;

/**
 * The parent has the same simple name as this interface, so it is written with its full package
 * path; an import would clash with this declaration.
 */
public interface ChronosService extends com.dortavik.prime.tracking.common.service.ChronosService {
  Double getDistanceCoveredData(String vehicleNumber, Long vehicleNodeTrackingId,
      DateTime startTime, DateTime endTime);

  /**
   * Overload without a time window; the overload at the end of the interface takes the same source
   * and vehicle strings plus a start and end DateTime.
   */
  String matchGpsSources(String source, String vehicle);

  /**
   * The distance threshold is a boxed Double here, while isLocationNearPitstop takes a primitive
   * double radius, so null compiles here but not there.
   */
  boolean isPilotAtPitstop(Long googleLocationId, Long pitstopId, NodeType nodeType,
      Double distance);

  boolean isVehicleNearPitstop(String vehicleNumber, Long pitstopId, NodeType nodeType);

  ProcessedSensorData getVehicleLocationDetails(String vehicleNumber);

  boolean isLocationNearPitstop(Double latitude, Double longitude, Long pitstopId,
      NodeType nodeType, double radius);

  ProcessedSensorData getPilotLocationDetails(Long googleLocationId);

  String matchGpsSources(String source, String vehicle, DateTime startTime, DateTime endTime);
}
