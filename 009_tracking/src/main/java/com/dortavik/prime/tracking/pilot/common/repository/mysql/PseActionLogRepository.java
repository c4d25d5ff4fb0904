/*
 * Spring Data JPA repository that fetches, in one query, the active action-log rows for a set of
 * pilot activities whose action type is among the given types.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PseActionLogRepository extends JpaRepository<PseActionLog, Long> {

  List<PseActionLog> findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(Set<Long> pilotActivityIds, List<PseActionType> actionTypes);

}
