/*
 * Records snapshots of a pilot's allocation cache entry in a change-log table and reads back a
 * pilot's active snapshots. saveChange inserts one row per call. A present cache object is copied
 * field by field, including its allocation, current and home nodes, pilot state and next-available
 * times.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.log.PilotCacheChangeLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.log.PilotCacheChangeLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotCacheChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotCacheChangeLogServiceImpl implements PilotCacheChangeLogService {

  private static final Logger log = LoggerFactory.getLogger(PilotCacheChangeLogServiceImpl.class);

  @Autowired
  private PilotCacheChangeLogRepository pilotCacheChangeLogRepository;

  @Override
  public void saveChange(Long pilotId, PilotCacheObject pilotCacheObject) {
    PilotCacheChangeLog pilotCacheChangeLog;

    if (pilotCacheObject != null) {
      pilotCacheChangeLog = PilotCacheChangeLog.builder()
          .pilotId(pilotCacheObject.getPilotId())
          .allocationNodeId(pilotCacheObject.getAllocationNodeDto().getNodeId())
          .allocationNodeType(pilotCacheObject.getAllocationNodeDto().getNodeType())
          .currentNodeId(pilotCacheObject.getCurrentNodeDto().getNodeId())
          .currentNodeType(pilotCacheObject.getCurrentNodeDto().getNodeType())
          .homeNodeId(pilotCacheObject.getHomeNode().getNodeId())
          .homeNodeType(pilotCacheObject.getHomeNode().getNodeType())
          .pilotState(pilotCacheObject.getPilotState())
          .nextAvailableTimestamp(pilotCacheObject.getNextAvailableTimestamp())
          .initialNAT(pilotCacheObject.getInitialNAT())
          .build();
    } else {
      // A null cache object writes a record with its pilotId set and isActive false.
      // findByPilotId never returns such a record.
      pilotCacheChangeLog = PilotCacheChangeLog.builder().pilotId(pilotId).build();
      pilotCacheChangeLog.setIsActive(false);
    }
    // Each call saves a new record. Repeated identical snapshots are all kept.
    pilotCacheChangeLogRepository.save(pilotCacheChangeLog);

  }

  @Override
  public List<PilotCacheChangeLog> findByPilotId(Long pilotId) {
    return pilotCacheChangeLogRepository.findByPilotIdAndIsActiveIsTrue(pilotId);
  }
}
