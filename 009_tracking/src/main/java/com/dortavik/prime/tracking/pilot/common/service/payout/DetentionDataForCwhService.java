/*
 * Declares a contract to query DetentionDataForCwh rows and to add or update a single row.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.DetentionDataForCwh;

import java.util.List;

import org.joda.time.DateTime;

public interface DetentionDataForCwhService {

  /**
   * Takes lists of cwh ids and detention statuses, with the DateTime as the starting point the
   * method name refers to.
   */
  List<DetentionDataForCwh> getDetentionDataForCwhIdDetentionStatusInStartingFrom(
      List<Long> cwhIds,
      List<String> detentionStatuses, DateTime dateTime);

  void addUpdateDetentionData(Long cwhId, Long detentionStartTime,
      String detentionStatus, Long pilotId);
}
