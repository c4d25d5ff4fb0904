/*
 * Declares saves and lookups for PilotPayoutMetrics records. savePayoutMetrics turns
 * PilotPayoutMetricsDto values into saved entities for one period and sub-period type. Reads
 * return maps keyed by a Long or by a commons-lang3 Pair of Longs, or a single record.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface PilotPayoutMetricsService {

        void save(PilotPayoutMetrics payoutMetrics);

        /**
         * Takes DTOs and returns the entity list, with the period id and sub-period type supplied
         * once for the whole batch.
         */
        List<PilotPayoutMetrics> savePayoutMetrics(List<PilotPayoutMetricsDto> payoutMetricsList,
                                                   Long payoutPeriodId,
                                                   PilotPayoutSubPeriodType payoutSubPeriodType);

        Map<Long, PilotPayoutMetrics> getPilotIdToMetricsMap(List<Long> pilotIds, Long payoutPeriodId, PilotPayoutSubPeriodType subPeriodType);

        /**
         * Keys are commons-lang3 Pair values, which compare by both elements in order. A lookup
         * must therefore build the Pair with elements in the same order the implementation uses,
         * and the method name lists pilot id first.
         */
        Map<Pair<Long, Long>, PilotPayoutMetrics> getPilotIdAndPeriodIdToMetricsMap(List<Long> pilotIds, List<Long> periodIds,
                                                                                    PilotPayoutSubPeriodType subPeriodType);

        /**
         * The order here is period id, then pilot id, both Long. Swapping them compiles silently,
         * and the duty report service orders its similar lookup differently.
         */
        PilotPayoutMetrics getMetricsByPayoutPeriodIdAndSubPeriodTypeAndPilotId(Long payoutPeriodId,
                                                                                Long pilotId,
                                                                                PilotPayoutSubPeriodType subPeriodType);
}
