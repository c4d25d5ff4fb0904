package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.SchedulerLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.SchedulerLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records each scheduler run in scheduler_log: saved once at the start (no end time) and again
 * with the end time and update count.
 */
@Service
public class SchedulerLogServiceImpl implements SchedulerLogService {

  @Autowired
  private SchedulerLogRepository schedulerLogRepository;

  @Override
  public SchedulerLog saveSchedulerLog(SchedulerLog schedulerLog) {
    return schedulerLogRepository.save(schedulerLog);
  }
}
