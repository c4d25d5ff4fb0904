/*
 * Tracks a replay container run in one ReplayContainerLog document. get returns the first stored
 * log, creating and saving one when the collection is empty. markRunning sets RUNNING with a start
 * timestamp, and markSuccessfulCompletion sets COMPLETE with an end timestamp, both in epoch
 * milliseconds.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.entity.mongo.ReplayContainerLog;
import com.dortavik.prime.billing.enums.ReplayContainerStatus;
import com.dortavik.prime.billing.repository.mongo.ReplayContainerLogRepository;
import com.dortavik.prime.billing.service.ReplayContainerLogService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplayContainerLogServiceImpl implements ReplayContainerLogService {

  @Autowired
  private ReplayContainerLogRepository replayContainerLogRepository;

  @Override
  public void markSuccessfulCompletion() {
    // Works on whichever log get returns, so it first creates a log if none exists.
    ReplayContainerLog containerLog = get();
    containerLog.setStatus(ReplayContainerStatus.COMPLETE);
    containerLog.setEndTimestamp(DateTime.now().getMillis());
    replayContainerLogRepository.save(containerLog);
  }

  @Override
  public void markRunning() {
    ReplayContainerLog containerLog = get();
    containerLog.setStatus(ReplayContainerStatus.RUNNING);
    containerLog.setStartTimestamp(DateTime.now().getMillis());
    replayContainerLogRepository.save(containerLog);
  }

  @Override
  public ReplayContainerLog get() {
    List<ReplayContainerLog> containerLogList = replayContainerLogRepository.findAll();
    if (containerLogList.isEmpty()) {
      ReplayContainerLog containerLog = new ReplayContainerLog();
      containerLog.setStatus(ReplayContainerStatus.COMPLETE);
      // The created log is COMPLETE, with a start two days ago and an end two hours after that. A
      // first read therefore shows a finished earlier run.
      containerLog.setStartTimestamp(DateTime.now().minusDays(2).getMillis());
      containerLog.setEndTimestamp(DateTime.now().minusDays(2).plusHours(2).getMillis());
      return replayContainerLogRepository.save(containerLog);
    }
    return containerLogList.get(0);
  }
}
