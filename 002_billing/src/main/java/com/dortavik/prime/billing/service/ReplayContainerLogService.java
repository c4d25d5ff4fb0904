/*
 * Declares marking a replay container run as running or as completed, and reading its log.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.entity.mongo.ReplayContainerLog;

public interface ReplayContainerLogService {

  void markSuccessfulCompletion();

  void markRunning();

  ReplayContainerLog get();
}
