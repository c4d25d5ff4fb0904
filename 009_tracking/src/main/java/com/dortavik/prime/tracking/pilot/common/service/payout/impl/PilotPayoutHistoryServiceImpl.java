/*
 * Looks up payout history rows for a batch of payout or transaction ids and keeps, for each id,
 * the matching active row with the highest id, relying on the repository's descending id order.
 * Ids with no matching history get no entry in the result. A single save delegates straight to the
 * repository.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutHistoryRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutHistoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotPayoutHistoryServiceImpl implements PilotPayoutHistoryService {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutHistoryServiceImpl.class);

  @Autowired PilotPayoutHistoryRepository pilotPayoutHistoryRepository;

  @Override
  public Map<Long, PilotPayoutHistory> getPayoutIdToMostRecentPayoutHistoryByStatusMap(
      List<Long> payoutIds, PilotPayoutStatus status) {
    List<PilotPayoutHistory> payoutHistories =
        pilotPayoutHistoryRepository
            .findByPilotPayoutIdInAndStatusAndIsActiveTrueOrderByIdDesc(payoutIds, status);
    Map<Long, List<PilotPayoutHistory>> payoutIdToHistoriesMap =
        payoutHistories.stream().collect(Collectors.groupingBy(x -> x.getPilotPayoutId()));
    Map<Long, PilotPayoutHistory> result = new HashMap<>();
    for (Map.Entry<Long, List<PilotPayoutHistory>> entry : payoutIdToHistoriesMap.entrySet()) {
      // the lists are in descending order by id
      result.put(entry.getKey(), entry.getValue().get(0));
    }
    return result;
  }

  @Override
  public Map<Long, PilotPayoutHistory> getPayoutTransactionIdToMostRecentPayoutHistoryByStatusMap(
      List<Long> transactionIds, List<PilotPayoutStatus> statuses) {
    // A row matches if its status is any of the given statuses, so the kept row is the newest
    // across all of them, not one per status.
    List<PilotPayoutHistory> payoutHistories =
        pilotPayoutHistoryRepository
            .findByPilotPayoutTransactionIdInAndStatusInAndIsActiveTrueOrderByIdDesc(
                transactionIds, statuses);
    Map<Long, List<PilotPayoutHistory>> payoutTransactionIdToHistoriesMap =
        payoutHistories
            .stream()
            .collect(Collectors.groupingBy(x -> x.getPilotPayoutTransactionId()));
    Map<Long, PilotPayoutHistory> result = new HashMap<>();
    for (Map.Entry<Long, List<PilotPayoutHistory>> entry : payoutTransactionIdToHistoriesMap.entrySet()) {
      // the lists are in descending order by id
      result.put(entry.getKey(), entry.getValue().get(0));
    }
    return result;
  }

  @Override
  public void save(PilotPayoutHistory history) {
    pilotPayoutHistoryRepository.save(history);
  }
}
