/*
 * Stores and reads per-pilot payout metrics, each keyed by payout period, sub-period type and
 * pilot, through the repository. Writes go through savePayoutMetrics, which upserts. It reuses a
 * pilot's active row for the same period and sub-period, or builds a new one, and then overwrites
 * every metric field from the DTO. Reads return only active rows, either singly or as maps keyed
 * by pilot id or by a pilot id and period id pair.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutMetricsRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPayoutMetricsServiceImpl implements PilotPayoutMetricsService{

    @Autowired
    PilotPayoutMetricsRepository pilotPayoutMetricsRepository;

    @Override
    public void save(PilotPayoutMetrics entity) {
        pilotPayoutMetricsRepository.save(entity);
    }

    @Override
    public List<PilotPayoutMetrics> savePayoutMetrics(List<PilotPayoutMetricsDto> metricsDtos, Long
            pilotPayoutPeriodId, PilotPayoutSubPeriodType subPeriodType) {
        // Only active rows for this period and sub-period can be reused; an inactive row for the
        // same pilot is ignored, and a new row is created beside it.
        List<PilotPayoutMetrics> pilotPayoutMetricses = pilotPayoutMetricsRepository
                .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveIsTrue(pilotPayoutPeriodId, subPeriodType);
        // Collectors.toMap throws IllegalStateException if two active rows share a pilot id, so
        // this method needs at most one active row per pilot for a given period and sub-period.
        Map<Long, PilotPayoutMetrics> pilotPayoutMetricsMap = pilotPayoutMetricses.stream().collect(Collectors.toMap
                (x -> x.getPilotId(), x -> x));
        List<PilotPayoutMetrics> unsavedValues = new ArrayList<>();
        // A DTO whose pilot already has a row updates that entity in place, so saveAll updates it
        // rather than inserting a new one. Pilots that have rows but no DTO are left unchanged. If
        // one pilot appears twice in the DTOs, an existing entity is added to the list twice and
        // keeps the later values, while a new pilot gets two separate new rows.
        metricsDtos.forEach(x -> {
            PilotPayoutMetrics payoutMetrics = null;
            if(pilotPayoutMetricsMap.containsKey(x.getPilotId()))
                payoutMetrics = pilotPayoutMetricsMap.get(x.getPilotId());
            // Key fields are set only on new entities, because reused rows already carry them.
            if(null == payoutMetrics) {
                payoutMetrics = new PilotPayoutMetrics();
                payoutMetrics.setPilotId(x.getPilotId());
                payoutMetrics.setPilotPayoutPeriodId(pilotPayoutPeriodId);
                payoutMetrics.setSubPeriodType(subPeriodType);
            }
            // Every metric is overwritten on both new and reused rows, so the DTO must carry
            // complete totals, not increments.
            payoutMetrics.setTotalOnDutyTimeInMillis(x.getTotalOnDutyTimeInMillis());
            payoutMetrics.setTotalOnRestTimeInMillis(x.getTotalOnRestTimeInMillis());
            payoutMetrics.setTotalOnLeaveTimeInMillis(x.getTotalOnLeaveTimeInMillis());
            payoutMetrics.setTotalInActiveTimeInMillis(x.getTotalInActiveTimeInMillis());
            payoutMetrics.setTotalNonPayableDngDaysInMillis(x.getTotalNonPayableDngTimeInMillis());
            payoutMetrics.setTotalAbsentTimeInMillis(x.getTotalAbsentTimeInMillis());
            payoutMetrics.setTotalNotConfirmedPenalty(x.getTotalNotConfirmedPenalty());
            payoutMetrics.setTotalLateReportedPenalty(x.getTotalLateReportedPenalty());
            payoutMetrics.setTotalNotReportedPenalty(x.getTotalNotReportedPenalty());
            payoutMetrics.setTotalMaxPeriodDaysInMillis(x.getTotalMaxPeriodDaysInMillis());
            payoutMetrics.setMaxDaysInMonth(x.getMaxDaysInMonth());
            payoutMetrics.setLeavesAllowed(x.getLeavesAllowed());
            payoutMetrics.setTotalPayDaysInMillis(x.getTotalPayDaysInMillis());
            payoutMetrics.setTotalDuties(x.getTotalDuties());
            payoutMetrics.setTotalTrips(x.getTotalTrips());
            payoutMetrics.setExtrapolatedDays(x.getTotalExtraolatedDays());
            unsavedValues.add(payoutMetrics);
        });
        // All rows are written in a single saveAll call after the loop, and its result is
        // returned.
        return pilotPayoutMetricsRepository.saveAll(unsavedValues);
    }
    @Override
    public Map<Long, PilotPayoutMetrics> getPilotIdToMetricsMap(List<Long> pilotIds, Long pilotPayoutPeriodId,
                                                                PilotPayoutSubPeriodType subPeriodType) {
        Map<Long, PilotPayoutMetrics> result = new HashMap<>();
        // A null or empty pilot id list skips the query and returns an empty map.
        if(!CollectionUtils.isEmpty(pilotIds)) {
            List<PilotPayoutMetrics> metrics = pilotPayoutMetricsRepository
                    .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveIsTrue(pilotPayoutPeriodId, subPeriodType, pilotIds);
            if(!CollectionUtils.isEmpty(metrics)) {
                // As in savePayoutMetrics, toMap throws if two active rows share a pilot id.
                result = metrics.stream().collect(Collectors.toMap(x -> x.getPilotId(), x -> x));
            }
        }
        return result;
    }

    @Override
    public Map<Pair<Long, Long>, PilotPayoutMetrics> getPilotIdAndPeriodIdToMetricsMap(List<Long> pilotIds,
            List<Long> pilotPayoutPeriodIds, PilotPayoutSubPeriodType subPeriodType) {
        Map<Pair<Long, Long>, PilotPayoutMetrics> result = new HashMap<>();
        // Only pilotIds is checked for emptiness, so an empty period id list is still passed to
        // the query.
        if(!CollectionUtils.isEmpty(pilotIds)) {
            List<PilotPayoutMetrics> metrics = pilotPayoutMetricsRepository
                    .findByPilotPayoutPeriodIdInAndSubPeriodTypeAndPilotIdInAndIsActiveIsTrue(pilotPayoutPeriodIds,
                            subPeriodType, pilotIds);
            if(!CollectionUtils.isEmpty(metrics)) {
                // Unlike the single-period lookup, put lets a later row with the same pilot and
                // period replace an earlier one without failing.
                metrics.stream().forEach(x -> {
                    Pair<Long, Long> key = Pair.of(x.getPilotId(), x.getPilotPayoutPeriodId());
                    result.put(key, x);
                });

            }
        }
        return result;
    }

    @Override
    public PilotPayoutMetrics getMetricsByPayoutPeriodIdAndSubPeriodTypeAndPilotId(Long payoutPeriodId, Long pilotId,
                                                                                   PilotPayoutSubPeriodType subPeriodType) {
        // The arguments are reordered here: the method receives the pilot id before the sub-period
        // type, but the repository takes the sub-period type second.
        return pilotPayoutMetricsRepository.findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndIsActiveTrue
                (payoutPeriodId, subPeriodType, pilotId);
    }
}
