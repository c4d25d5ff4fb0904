/*
 * Deprecated Spring Data MongoDB repository reading PilotDutyOld documents, keyed by BigInteger,
 * by vehicle, pilot ids, status and deleted flag. In the @Query strings, ?n binds the n-th method
 * parameter counting from zero. Methods without a query string build their query from the method
 * name.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotDutyOld;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

@Deprecated
public interface PilotDutyOldRepository extends MongoRepository<PilotDutyOld, BigInteger> {

  @Query(value = "{'vehicleNumber':?0, 'dutyStatus':'IN_PROGRESS', 'deleted':false }")
  List<PilotDutyOld> findCurrentPilotDutyByVehicleNumber(String vehicleNumber);

  /**
   * The placeholders follow parameter order: ?0 is pilotIds, ?1 dutyStatus, ?2 deleted and ?3
   * sourceHub; sourceHub is matched only against the first element of dutyLegs.
   */
  @Query(
      value = "{'pilotId' : {$in : ?0}, 'deleted': ?2 , 'dutyLegs.0.sourceHub': ?3, 'dutyStatus' :"
          + " ?1}")
  List<PilotDutyOld> findByPilotIdInAndDutyStatusAndDeletedAndSourceHub(
      List<Integer> pilotIds, String dutyStatus, Boolean deleted, String sourceHub);

  @Query(value = "{'dutyStatus' : 'IN_PROGRESS', 'deleted' : false}")
  List<PilotDutyOld> findAllInProgressDuties(String dutyStatus);

  @Query(value = "{'dutyStatus' : 'IN_PROGRESS', 'deleted': false , 'pilotId' : {$in : ?0} }")
  List<PilotDutyOld> findAllInProgressDutiesForHub(List<Integer> pilotIds);

  @Query(value = "{ 'dutyStatus' : ?1 , 'deleted':false, 'pilotId' : ?0}")
  PilotDutyOld findDutyWithStatusForPilot(Integer pilotId, String dutyStatus);

  /**
   * Derived query: among the pilot's non-deleted duties with the given status, returns the one
   * with the earliest startTime.
   */
  PilotDutyOld findTopByDutyStatusAndPilotIdAndDeletedIsFalseOrderByStartTime(String dutyStatus,
      Integer pilotId);

  @Query
  PilotDutyOld findTopByPilotIdAndDeletedAndDutyStatusOrderByActualEndTimeDesc(Integer pilotId,
      boolean deleted, String dutyStatus);
}
