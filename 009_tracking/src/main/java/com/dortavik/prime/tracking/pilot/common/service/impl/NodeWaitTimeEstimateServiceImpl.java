/*
 * Reads and writes wait-finish estimates tied to vehicle node tracking ids, each holding an in id,
 * an out id, the expected finish time, remarks and the acting user. A read returns the finish time
 * of the single matching estimate with the latest created timestamp. A write builds a fresh
 * estimate each time rather than updating an existing one. The count reports how many active
 * estimates reference the given ids.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeWaitTimeEstimate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeWaitTimeEstimateRepository;
import com.dortavik.prime.tracking.pilot.common.service.NodeWaitTimeEstimateService;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeWaitTimeEstimateServiceImpl implements NodeWaitTimeEstimateService {

  private static final Logger log = LoggerFactory.getLogger(NodeWaitTimeEstimateServiceImpl.class);
  @Autowired NodeWaitTimeEstimateRepository nodeWaitTimeEstimateRepository;

  @Override
  public DateTime getWaitFinishTimestamp(Long... vnts) {
    // Varargs convenience that wraps the ids in a list and delegates to the list overload.
    return getWaitFinishTimestamp(Arrays.asList(vnts));
  }

  @Override
  public DateTime getWaitFinishTimestamp(List<Long> vnts) {
    NodeWaitTimeEstimate nodeWaitTimeEstimate =
        nodeWaitTimeEstimateRepository
            .findTop1ByInVntIdInOrOutVntIdInAndIsActiveTrueOrderByCreatedTimestampDesc(vnts);
    log.info(
        "getWaitFinishTimestamp:: vehicleNodeTrackingId {}, nodeWaitTimeEstimate {}",
        vnts,
        nodeWaitTimeEstimate);
    // Null when no estimate matches, so callers must handle the absent case.
    if (null != nodeWaitTimeEstimate) {
      return nodeWaitTimeEstimate.getWaitFinishTimestamp();
    }
    return null;
  }

  @Override
  public NodeWaitTimeEstimate saveWaitFinishTimestamp(
      Long inVntId, Long outVntId, DateTime timestamp, String remarks, Long userId) {
    NodeWaitTimeEstimate nodeWaitTimeEstimate =
        NodeWaitTimeEstimate.builder()
            .inVntId(inVntId)
            .outVntId(outVntId)
            .waitFinishTimestamp(timestamp)
            .remarks(remarks)
            .build();
    // The user id fills both audit fields, which the builder does not set.
    nodeWaitTimeEstimate.setCreatedBy(userId);
    nodeWaitTimeEstimate.setLastUpdatedBy(userId);

    return nodeWaitTimeEstimateRepository.save(nodeWaitTimeEstimate);
  }

  @Override
  public Integer getEstimateSubmissionCount(List<Long> vntIds) {
    // An active estimate is counted when either its in id or its out id is in the list.
    return nodeWaitTimeEstimateRepository.countByInVntIdInAndIsActiveTrueOrOutVntIdInAndIsActiveTrue(vntIds);
  }
}
