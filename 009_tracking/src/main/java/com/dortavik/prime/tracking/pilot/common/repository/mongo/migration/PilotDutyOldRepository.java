/*
 * Reads old pilot duty documents from MongoDB, filtered by pilot, vehicle, status, deletion flag
 * or first-leg source hub. It uses annotated JSON queries and methods derived from their names,
 * and Spring Data generates the implementation. Each ?n placeholder binds to the n-th method
 * parameter, counting from zero.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo.migration;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotDutyOld;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

@Deprecated
public interface PilotDutyOldRepository extends MongoRepository<PilotDutyOld, BigInteger> {

  /**
   * Returns a list because nothing here limits a vehicle to one undeleted IN_PROGRESS duty; it is
   * empty when none match.
   */
  @Query("{'vehicleNumber':?0, 'dutyStatus':'IN_PROGRESS', 'deleted':false }")
  List<PilotDutyOld> findCurrentPilotDutyByVehicleNumber(String vehicleNumber);

  /*
   * Find pilot duties of given list of pilotIds along with given status
   * and source hub of the first duty leg
   */
  @Query("{'pilotId' : {$in : ?0}, 'deleted': ?2 , 'dutyLegs.0.sourceHub': ?3, "
      + "'dutyStatus' : ?1}")
  List<PilotDutyOld> findByPilotIdInAndDutyStatusAndDeletedAndSourceHub(
      List<Integer> pilotIds, String dutyStatus, Boolean deleted, String sourceHub);

  /**
   * Find all IN_PROGRESS Duties.
   */
  @Query("{'dutyStatus' : 'IN_PROGRESS', 'deleted' : false}")
  List<PilotDutyOld> findAllInProgressDuties(String hubCode);

  /**
   * Find all IN_PROGRESS Duties for given Pilot Ids.
   */
  @Query("{'dutyStatus' : 'IN_PROGRESS', 'deleted': false , 'pilotId' : {$in : ?0} }")
  List<PilotDutyOld> findAllInProgressDutiesForHub(List<Integer> pilotIds);

  /**
   * Here pilotId is ?0 and dutyStatus is ?1. A single result is expected, so Spring Data fails if
   * more than one duty matches.
   */
  @Query("{ 'dutyStatus' : ?1 , 'deleted':false, 'pilotId' : ?0}")
  PilotDutyOld findDutyWithStatusForPilot(Integer pilotId,String dutyStatus);

  /**
   * Derived from the name, this returns the earliest-starting undeleted duty with that status, or
   * null if there is none.
   */
  PilotDutyOld findTopByDutyStatusAndPilotIdAndDeletedIsFalseOrderByStartTime(
      String dutyStatus, Integer pilotId);

  /**
   * Returns the matching duty with the latest actualEndTime.
   */
  @Query
  PilotDutyOld findTopByPilotIdAndDeletedAndDutyStatusOrderByActualEndTimeDesc
      (Integer pilotId, boolean deleted, String dutyStatus);
}
