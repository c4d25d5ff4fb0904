/*
 * Declares saving a scheduler log entry and returning the saved entity.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerLog;

public interface SchedulerLogService {

    SchedulerLog saveSchedulerLog(SchedulerLog schedulerLog);
}
