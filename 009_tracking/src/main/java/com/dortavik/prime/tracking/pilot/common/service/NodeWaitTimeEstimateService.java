/*
 * Declares reading a wait finish timestamp for one or more node hubs, saving an estimate with
 * vehicle, role and user, and counting submissions.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeWaitTimeEstimate;

import java.util.List;

import org.joda.time.DateTime;

public interface NodeWaitTimeEstimateService {

  DateTime getWaitFinishTimestamp(Long... nodeHubIds);

  DateTime getWaitFinishTimestamp(List<Long> nodeHubIds);

  NodeWaitTimeEstimate saveWaitFinishTimestamp(Long hubId, Long vehicleId,
      DateTime waitFinishTimestamp, String role, Long figaroUserId);

  Integer getEstimateSubmissionCount(List<Long> nodeIds);

}
