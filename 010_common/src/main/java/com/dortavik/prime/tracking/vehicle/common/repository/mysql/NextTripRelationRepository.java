/*
 * Spring Data JPA repository for NextTripRelation rows, each linking a journey (type and id) to a
 * next journey. Derived queries find active relations from either side, for one id or a batch of
 * ids, and one JPQL query matches both sides at once.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.Query;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.NextTripRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NextTripRelationRepository extends JpaRepository<NextTripRelation, Long> {

  /**
   * The journey type and the id must both match, so relations of other journey types that share
   * the same id are excluded.
   */
  List<NextTripRelation> findByJourneyTypeAndJourneyIdInAndIsActiveIsTrue(JourneyType journeyType,
      List<Long> journeyIds);

  List<NextTripRelation> findByNextJourneyTypeAndNextJourneyIdInAndIsActiveIsTrue(
      JourneyType nextJourneyType, List<Long> nextJourneyIds);

  List<NextTripRelation> findByNextJourneyTypeAndNextJourneyIdAndIsActiveIsTrue(
      JourneyType nextJourneyType, Long nextJourneyId);

  List<NextTripRelation> findByJourneyTypeAndJourneyIdAndIsActiveIsTrue(JourneyType journeyType,
      Long journeyId);

  /**
   * Active relations in which the journey stands on either side.
   */
  @Query("select r from NextTripRelation r where r.isActive = true and ((r.journeyType = :journeyType"
      + " and r.journeyId = :journeyId) or (r.nextJourneyType = :journeyType and r.nextJourneyId = :journeyId))")
  List<NextTripRelation> findRelatedRelations(@Param("journeyType") JourneyType journeyType,
      @Param("journeyId") Long journeyId);
}
