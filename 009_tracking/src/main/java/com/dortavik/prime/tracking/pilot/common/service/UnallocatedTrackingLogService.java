/*
 * Declares logging trackings that were not allocated, together with the reason. It also reads back
 * the latest log entries and the missed reasons for a list of tracking ids.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.UnallocatedTrackingLogDto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;

import java.util.List;

import lombok.NonNull;

import org.joda.time.DateTime;

public interface UnallocatedTrackingLogService {
  List<UnallocatedTrackingsLog> findLatestEntryForTrackingIdIn(List<Long> trackingIds);

  List<UnallocatedTrackingLogDto> getMissedReasonsForTrackingIds(List<Long> trackingIds);

  void logUnallocatedTracking(@NonNull String vehicleNumber, @NonNull Long trackingId, DateTime trackingTime,
                              @NonNull AllocationMissedReasons missedReasons);

  void updateLogs(String vehicleNumber);
}
