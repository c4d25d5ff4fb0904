package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.PilotLeaveAbsentCountDto;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
public class PilotLeaveCustomRepository {

  @Autowired
  private EntityManager entityManager;

  /**
   * For each day from the day of startTimestamp up to endTimestamp, how many of the pilots have an
   * active APPROVED leave overlapping that day. Leave times are epoch millis. An empty pilot list
   * gives an empty result.
   */
  @Transactional
  public List<PilotLeaveAbsentCountDto> getDailyPilotsOnLeaveCount(
      List<Long> pilotIds, DateTime startTimestamp, DateTime endTimestamp) {
    List<PilotLeaveAbsentCountDto> result = new ArrayList<>();
    if (CollectionUtils.isEmpty(pilotIds)) {
      return result;
    }
    String sql = "select count(distinct pilot_id) from pilot_leave where pilot_id in (:pilotIds) "
        + "and status = 'APPROVED' and is_active = 1 and start_time < :dayEnd and end_time > :dayStart";
    for (DateTime day = startTimestamp.withTimeAtStartOfDay(); day.isBefore(endTimestamp);
        day = day.plusDays(1)) {
      Number count = (Number) entityManager.createNativeQuery(sql)
          .setParameter("pilotIds", pilotIds)
          .setParameter("dayStart", day.getMillis())
          .setParameter("dayEnd", day.plusDays(1).getMillis())
          .getSingleResult();
      PilotLeaveAbsentCountDto dto = new PilotLeaveAbsentCountDto();
      dto.setDateVal(day.toString("yyyy-MM-dd"));
      dto.setPilotsOnLeave(BigInteger.valueOf(count.longValue()));
      result.add(dto);
    }
    return result;
  }
}
