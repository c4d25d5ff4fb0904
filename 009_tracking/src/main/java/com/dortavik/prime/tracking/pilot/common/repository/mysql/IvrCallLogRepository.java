/*
 * Spring Data repository for IvrCallLog that derives each query from its method name. It counts
 * rows by sid, or by duty, pilot and processing status, fetches the newest row for a pilot and
 * status, and lists the rows for a set of duties.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ivr.IvrCallLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IvrCallLogRepository extends JpaRepository<IvrCallLog, Long> {

  int countBySid(Long sid);

  int countByDutyIdAndIvrCallStatus(Long dutyId, IvrCallStatus status);

  int countByDutyIdAndPilotIdAndIvrCallStatus(Long dutyId, Long pilotId, IvrCallStatus status);

  /**
   * Sorting by id descending returns the row inserted last. Returns null when no row matches.
   */
  IvrCallLog findTop1ByPilotIdAndIvrCallStatusOrderByIdDesc(Long pilotId, IvrCallStatus ivrCallStatus);

  List<IvrCallLog> findByDutyIdInAndIvrCallStatus(List<Long> dutyIds, IvrCallStatus ivrCallStatus);

}
