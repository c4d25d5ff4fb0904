/*
 * Reads, groups and stores detention allowance records by payout period and sub-period. It also
 * checks whether a client's business type qualifies and works out the time window an allowance
 * calculation covers. The window depends on the payout type and, for FNF_PAYOUT, on which
 * transaction phase is being computed. Every read filters on active records. Saving stamps each
 * record with its period and sub-period and then writes them in one batch.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PseActionLogRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutDetentionAllowanceRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDetentionAllowanceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.BonusMasterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPAyoutDetentionAllowanceServiceImpl implements
    PilotPayoutDetentionAllowanceService {

  private static final Logger log = LoggerFactory.getLogger(PilotPAyoutDetentionAllowanceServiceImpl.class);

  @Autowired
  PilotTripHistoryService tripHistoryService;

  @Autowired
  ClientService clientService;

  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  PilotPayoutDetentionAllowanceRepository detentionAllowanceRepository;

  @Autowired
  ActivityPlanService activityPlanService;

  @Autowired
  ActivityService activityService;

  @Autowired
  PilotActionService pilotActionService;

  @Autowired
  PseActionLogRepository pseActionLogRepository;

  @Autowired
  DutyService dutyService;

  @Autowired
  VehicleInternalService vehicleInternalService;

  @Autowired
  PilotTripService tripService;

  @Autowired
  ClientWarehouseService clientWarehouseService;

  @Autowired
  HopPolylineService hopPolylineService;

  @Autowired
  BonusMasterService bonusMasterService;

  @Override
  public boolean isClientValid(String clientCode) {
    // True only for INDUSTRIAL or GREEN. A client whose type lookup yields anything else,
    // including null, is not valid.
    return Arrays.asList(ClientBusinessType.INDUSTRIAL, ClientBusinessType.GREEN)
        .contains(clientService.getClientBusinessType(clientCode));
  }

  @Override
  public List<PilotPayoutDetentionAllowance> getByPeriodIdAndSubPeriodType(
      Long periodId, PilotPayoutSubPeriodType subPeriodType) {
    return detentionAllowanceRepository
        .findByPeriodIdAndSubPeriodTypeAndIsActiveTrue(periodId, subPeriodType);
  }

  @Override
  public Map<Long, List<PilotPayoutDetentionAllowance>> getPilotToDetentionAllowanceMap(
      Long payoutPeriodId, PilotPayoutSubPeriodType subPeriodType) {
    // Groups the period's active records by pilot ID and keeps repository order within each
    // pilot's list. Pilots with no records have no key.
    return getByPeriodIdAndSubPeriodType(payoutPeriodId, subPeriodType).stream()
        .collect(Collectors.groupingBy(x -> x.getPilotId()));
  }

  @Override
  public List<PilotPayoutDetentionAllowance> getByPeriodIdAndSubPeriodTypeForPilots(
      Long periodId, PilotPayoutSubPeriodType subPeriodType, List<Long> pilotIds) {
    // A null or empty pilot list means no pilot filter, so every active record of the period and
    // sub-period is returned.
    if (CollectionUtils.isEmpty(pilotIds)) {
      return getByPeriodIdAndSubPeriodType(periodId, subPeriodType);
    } else {
      return detentionAllowanceRepository
          .findByPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveTrue(periodId, subPeriodType,
              pilotIds);
    }
  }

  /**
   * The window is built from end: its own calendar month for MONTHLY_PAYOUT or the first FNF
   * phase, and the start of the following month for the second FNF phase. Any other combination
   * logs an error and returns a pair of nulls, which callers must handle.
   */
  @Override
  public Pair<DateTime, DateTime> getDatesForDetentionAllowanceCalculation(
      DateTime start, DateTime end,
      PilotPayoutType payoutType, PilotPayoutTransactionType transactionType) {
    DateTime startTime = null;
    DateTime endTime = null;

    if (payoutType.equals(PilotPayoutType.FNF_PAYOUT) &&
        (transactionType == PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)) {
      // Second FNF phase: from the start of the next month up to the phase-determining day
      startTime = end.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay()
          .withZone(ChronosConstants.IST);
      // withTimeAtStartOfDay runs in end's own zone, and withZone only re-expresses that instant
      // in IST. The window closes 1 ms before day factor+1 of that month. With a factor of 10 and
      // a start at IST midnight, it ends at 23:59:59.999 on day 10.
      endTime = startTime.withDayOfMonth(
          PilotPayoutCalculationConstants.PHASE_DETERMINING_FACTOR_FOR_FNF.intValue() + 1)
          .minusMillis(1);
    } else if (payoutType.equals(PilotPayoutType.MONTHLY_PAYOUT) || (
        payoutType.equals(PilotPayoutType.FNF_PAYOUT)
            && transactionType == PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)) {
      // Starts at midnight on day 1 of end's month and runs one month less 1 ms. The window
      // therefore covers the whole calendar month, whether it has 28, 30 or 31 days.
      startTime = end.withDayOfMonth(1).withTimeAtStartOfDay()
          .withZone(ChronosConstants.IST);
      endTime = startTime.plusMonths(1).minusMillis(1);
      log.info("PAYOUT start time {} end time {}", startTime.getMillis(), endTime.getMillis());

    } else {
      log.error("Incorrect payout type");
    }
    return Pair.of(startTime, endTime);
  }

  @Override
  public void saveDetentionAllowanceForPilots(
      List<PilotPayoutDetentionAllowance> detentionAllowanceList, Long periodId,
      PilotPayoutSubPeriodType subPeriodType) {
    List<PilotPayoutDetentionAllowance> toBeSaved = new ArrayList<>();
    // Each given record is changed in place before saving, so the caller's objects carry the new
    // period and sub-period afterwards.
    detentionAllowanceList.forEach(x -> {
      x.setSubPeriodType(subPeriodType);
      x.setPeriodId(periodId);
      toBeSaved.add(x);
    });
    save(toBeSaved);
    log.info("Saved {} records in db ", toBeSaved.size());
  }

  @Override
  public void save(List<PilotPayoutDetentionAllowance> pilotPayoutDetentionAllowances) {
    // All records are written in one saveAll call, and the returned entities are not kept.
    detentionAllowanceRepository.saveAll(pilotPayoutDetentionAllowances);
  }
}
