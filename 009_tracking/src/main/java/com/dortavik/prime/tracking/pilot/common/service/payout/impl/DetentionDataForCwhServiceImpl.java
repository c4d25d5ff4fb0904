/*
 * Records and reads detention time per cwhId for payout use. The query method returns active rows
 * for the given cwhIds and statuses created after startTime. addUpdateDetentionData upserts one
 * row per cwhId, detention status and pilot trip: it creates the row when none exists and
 * otherwise overwrites only its time.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.DetentionDataForCwh;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.DetentionDataForCwhRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.DetentionDataForCwhService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DetentionDataForCwhServiceImpl implements DetentionDataForCwhService {

  @Autowired DetentionDataForCwhRepository detentionDataForCwhRepository;

  @Override
  public List<DetentionDataForCwh> getDetentionDataForCwhIdDetentionStatusInStartingFrom(
      List<Long> cwhIds, List<String> detentionStatus, DateTime startTime) {
    return detentionDataForCwhRepository
        .findByCwhIdInAndDetentionStatusInAndIsActiveIsTrueAndCreatedTimestampGreaterThan(
            cwhIds, detentionStatus, startTime);
  }

  @Override
  public void addUpdateDetentionData(
      Long cwhId, Long pilotTripId, String detentionStatus, Long lulDetentionTime) {
    // detentions shorter than 30 minutes are not recorded
    if (lulDetentionTime < 1800000) return;
    // At most one row comes back; if several rows share this key, only that one is updated.
    DetentionDataForCwh detetntionData =
        detentionDataForCwhRepository.findTop1ByCwhIdAndDetentionStatusAndPilotTripId(cwhId,
            detentionStatus, pilotTripId);
    log.info("detention data found {}", detetntionData);
    if (detetntionData == null) {
      detetntionData =
          DetentionDataForCwh.builder()
              .cwhId(cwhId)
              .detentionStatus(detentionStatus)
              .lulTimeInMillis(lulDetentionTime)
              .pilotTripId(pilotTripId)
              .build();
    } else {
      // Only the time is replaced, so the latest call's value wins and earlier values are not
      // added up.
      detetntionData.setLulTimeInMillis(lulDetentionTime);
    }
    // Inserts the newly built entity or updates the fetched one.
    detentionDataForCwhRepository.save(detetntionData);
  }
}
