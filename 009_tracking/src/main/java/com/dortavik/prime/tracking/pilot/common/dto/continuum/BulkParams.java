/*
 * Bundles per-key lookup maps for bulk processing: inactive records, active date-time ranges,
 * on-boarding history, and home node ids keyed by date-time range. The class can be built either
 * with the builder or with setters. Any map left unset is null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotInactiveDto;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class BulkParams {

  private Map<Long, List<PilotInactiveDto>> inactiveList;
  private Map<Long, List<Pair<DateTime, DateTime>>> activeList;
  private Map<Long, List<PilotOnBoardingInfoDto>> onBoardingHistory;
  /**
   * For each outer key, this maps a start–end date-time pair to a home node id.
   */
  private Map<Long, Map<Pair<DateTime, DateTime>, Long>> homeNodeIdMap;
  private Map<Long, DateTime> dojDtoMap;
}
