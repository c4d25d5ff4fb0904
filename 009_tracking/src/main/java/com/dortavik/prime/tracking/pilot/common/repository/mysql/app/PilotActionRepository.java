/*
 * Spring Data JPA repository for pilot action rows tied to a pilot activity or duty, filtered by
 * action type, trigger source and the active flag.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotActionRepository extends JpaRepository<PilotAction, Long> {

  /**
   * Returns rows newest first by created timestamp.
   */
  List<PilotAction> findByPilotActivityIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(Long pilotActivityId);

  /**
   * Takes the activity ids as a Set, unlike the List form below.
   */
  List<PilotAction> findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrueAndSourceIn(Set<Long> pilotActivityIds, List<PilotDutyActionType> actionTypes, List<HistoryTriggerSource> sources);

  List<PilotAction> findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(List<Long> pilotActivityIds, List<PilotDutyActionType> actionTypes);

  /**
   * Single-row lookup: returns null when the duty has no active action of the type, and Spring
   * Data raises an error when it has more than one.
   */
  PilotAction findByPilotDutyIdAndActionTypeAndIsActiveIsTrue(Long pilotDutyId, PilotDutyActionType actionType);

  List<PilotAction> findByPilotDutyIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(Long pilotDutyId);

  List<PilotAction> findByPilotDutyIdInAndActionTypeAndIsActiveTrue(List<Long> pilotDutyIds, PilotDutyActionType actionType);

}
