/*
 * Saves a pilot's PilotCacheObject as a change log entry and lists the stored entries for a pilot.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.log.PilotCacheChangeLog;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;

/**
 * The pilot cache change log service, implemented by PilotCacheChangeLogServiceImpl.
 */
public interface PilotCacheChangeLogService {
  void saveChange(Long pilotId, PilotCacheObject pilotCacheObject);
  /**
   * Returns PilotCacheChangeLog entities, not cache objects.
   */
  List<PilotCacheChangeLog> findByPilotId(Long pilotId);
}
