/*
 * Stores pilot pool log entries by passing each one straight to the injected repository and
 * returning what the repository gives back.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.AutoAllocationPilotPoolLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.autoAllocation.AutoAllocationPilotPoolLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoAllocationPilotPoolLogServiceImpl implements AutoAllocationPilotPoolLogService {

    /**
     * Spring sets this field after construction, so it is null if the class is created with new.
     */
    @Autowired
    AutoAllocationPilotPoolLogRepository autoAllocationPilotPoolLogRepository;

    @Override
    public AutoAllocationPilotPoolLog add(AutoAllocationPilotPoolLog autoAllocationPilotPoolLog) {
        return autoAllocationPilotPoolLogRepository.save(autoAllocationPilotPoolLog);
    }
}
