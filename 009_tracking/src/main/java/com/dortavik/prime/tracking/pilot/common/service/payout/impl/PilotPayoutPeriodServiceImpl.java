/*
 * Manages payout periods: it looks up active periods by id, as the latest, as the previous one, or
 * as the next one, and it creates a new period from epoch-millisecond bounds. Creation checks the
 * window against the active period with the highest id. So periods are expected to be created in
 * order, each one starting on the calendar day after the previous one ends.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutPeriodRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPayoutPeriodServiceImpl implements PilotPayoutPeriodService {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutPeriodServiceImpl.class);

  @Autowired
  PilotPayoutPeriodRepository pilotPayoutPeriodRepository;


  @Override
  public PilotPayoutPeriod getById(Long id) {
    Optional<PilotPayoutPeriod> optionalPilotPayoutPeriod = pilotPayoutPeriodRepository
        .findById(id);
    // Returns null when no row has this id, and unlike the other lookups it does not filter on the
    // active flag.
    return optionalPilotPayoutPeriod.isPresent() ? optionalPilotPayoutPeriod.get() : null;
  }

  @Override
  public void processNewPayoutPeriod(Long start, Long end) {
    // A rejected window is only logged and nothing is thrown, so the caller cannot tell whether a
    // period was created.
    if (isNewPayoutWindowValid(start, end)) {
      PilotPayoutPeriod pilotPayoutPeriod = new PilotPayoutPeriod();
      // The longs are epoch milliseconds, turned into Joda DateTime values in the JVM default time
      // zone.
      pilotPayoutPeriod.setStartTimestamp(new DateTime(start));
      pilotPayoutPeriod.setEndTimestamp(new DateTime(end));
      pilotPayoutPeriodRepository.save(pilotPayoutPeriod);
    } else {
      log.info("payoutAmount period overlaps the previous period");
    }
  }

  @Override
  public List<PilotPayoutPeriod> getAllPayoutPeriods() {
    return pilotPayoutPeriodRepository.findAllByIsActiveTrue();
  }

  private Boolean isNewPayoutWindowValid(Long startTimeAsEpoch, Long endTimeAsEpoch) {
    DateTime startDate = new DateTime(startTimeAsEpoch);
    DateTime endDate = new DateTime(endTimeAsEpoch);
    // The last period is the active one with the highest id, not the one with the latest end
    // timestamp.
    PilotPayoutPeriod lastPayoutPeriod = pilotPayoutPeriodRepository
        .findFirstByIsActiveIsTrueOrderByIdDesc();
    // Example: a last period that ends at 23:59 on a month's final day becomes 00:00 on the next
    // month's first day. Any start on that first day then passes, and a start one day earlier or
    // later fails. The start's time of day is not compared.
    if (null != lastPayoutPeriod) {
      // the new period must start on the calendar day of the minute after the last period ends
      return endDate.isAfter(startDate) && lastPayoutPeriod.getEndTimestamp().plusMinutes(1)
                     .getYear() == startDate.getYear()
          && lastPayoutPeriod.getEndTimestamp().plusMinutes(1)
                             .getMonthOfYear() == startDate.getMonthOfYear()
          && lastPayoutPeriod.getEndTimestamp().plusMinutes(1)
                             .getDayOfMonth() == startDate.getDayOfMonth();
    }
    // With no active period, any window is accepted, even one whose end is not after its start.
    return true;
  }

  @Override
  public Map<Long, PilotPayoutPeriod> getPayoutPeriodIdToPayoutPeriodMap(List<Long> payoutPeriodIds) {
    List<PilotPayoutPeriod> pilotPayoutPeriodList = pilotPayoutPeriodRepository.findAllByIsActiveTrueAndIdIn(payoutPeriodIds);

    // Active ids that match become map keys, and ids that are missing or inactive are simply
    // absent.
    if (!CollectionUtils.isEmpty(pilotPayoutPeriodList)) {
      return pilotPayoutPeriodList.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    }
    // Returns null rather than an empty map when nothing matches, so callers must check for null.
    return null;
  }

  @Override
  public PilotPayoutPeriod getMostRecentPayoutPeriod() {
    return pilotPayoutPeriodRepository.findFirstByIsActiveIsTrueOrderByIdDesc();
  }

  @Override
  public Long getPreviousPayoutPeriodId(Long payoutPeriodId) {
    PilotPayoutPeriod p = pilotPayoutPeriodRepository.findTop1ByIdLessThanAndIsActiveTrueOrderByIdDesc(payoutPeriodId);
    // Finds the nearest lower active id, skipping gaps and inactive rows, and yields 0L when there
    // is none.
    return p != null ? p.getId() : 0L;
  }

  @Override
  public PilotPayoutPeriod getNextPilotPayoutId(Long currentPilotPayoutId) {
    // Only the id one higher is tried, so a gap or an inactive row at that id yields null even if
    // a later active period exists. A null argument throws NullPointerException when it is unboxed
    // for the addition.
    return pilotPayoutPeriodRepository.findByIdAndIsActiveTrue(currentPilotPayoutId + 1);
  }
}
