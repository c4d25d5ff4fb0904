/*
 * Contract for resolving the leave threshold that applies to one hub.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;

public interface HubwiseLeaveThresholdService {

  HubwiseLeaveThreshold findByHubId(Long hubId);

}
