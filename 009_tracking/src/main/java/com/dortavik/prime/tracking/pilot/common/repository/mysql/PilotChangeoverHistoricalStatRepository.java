/*
 * Spring Data repository fetching the most recently created PilotChangeoverHistoricalStat for a
 * node, stat type and day of week.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.ChangeoverStatType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotChangeoverHistoricalStat;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotChangeoverHistoricalStatRepository extends JpaRepository<PilotChangeoverHistoricalStat, Long> {

  /**
   * Ordering by createdTimestamp descending and taking the top row yields the newest match, or
   * null when no row matches.
   */
  PilotChangeoverHistoricalStat findTopByNodeAndTypeAndDayOfWeekOrderByCreatedTimestampDesc(NodeDto node, ChangeoverStatType type, int dayOfWeek);

}
