/*
 * Spring Data JPA repository for pfn trackings. It looks pfns up by source location or collection
 * node, by status, and by id. One JPQL query counts active pod links for the active pfns of one
 * location and status.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PfnStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PfnTracking;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PfnTrackingRepository extends JpaRepository<PfnTracking, Long> {

  /**
   * Joins each active pfn to its active pod relations, so the count is of relation rows, not of
   * distinct pfns. For example, one pfn linked to three pods adds 3 to the count.
   */
  @Query(" select count(*) from PfnTracking pt , PfnPodRelation ppr where pt.id = ppr.pfnTrackingId and "
      + "pt.isActive =1 and ppr.isActive = 1 and pt.fromLocation = :fromLocation and pt.pfnStatus = " +
      ":pfnStatus ")
  BigInteger countPodsByFromLocationAndPfnStatusAndIsActiveIsTrue(
      @Param("fromLocation") String fromLocation,
      @Param("pfnStatus") PfnStatus pfnStatus);

  /**
   * The status is whatever value is passed in. Only the ids come back, not the entities.
   */
  @Query("select id from PfnTracking where collectionNodeId = :collectionNodeId and "
              + "pfnStatus = :pfnStatus  and isActive = 1 ")
  List<Long> findPfnIdsByCollectionNodeIdInPendingStatus(
      @Param("collectionNodeId") Long collectionNodeId,
      @Param("pfnStatus") PfnStatus pfnStatus);

  /**
   * Works like the collection-node query but matches on the from-location name.
   */
  @Query("select id from PfnTracking where fromLocation = :fromLocation and "
          + "pfnStatus = :pfnStatus  and isActive = 1 ")
  List<Long> findPfnIdsByFromLocationInPendingStatus(
          @Param("fromLocation") String fromLocationName,
          @Param("pfnStatus") PfnStatus pfnStatus);

  List<PfnTracking> findByFromLocationAndPfnStatusAndIsActiveIsTrue(String fromLocation,
      PfnStatus pfnStatus);

  /**
   * Returns null when no active row has this id.
   */
  PfnTracking findByIdAndIsActiveIsTrue(Long id);

  List<PfnTracking> findByIdInAndIsActiveIsTrue(List<Long> ids);

}
