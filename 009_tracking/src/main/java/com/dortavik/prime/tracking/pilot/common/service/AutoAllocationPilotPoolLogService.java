/*
 * Declares one operation that stores a pilot pool log entry and returns the stored entry.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.AutoAllocationPilotPoolLog;

public interface AutoAllocationPilotPoolLogService {

    public AutoAllocationPilotPoolLog add(AutoAllocationPilotPoolLog autoAllocationPilotPoolLog);
}
