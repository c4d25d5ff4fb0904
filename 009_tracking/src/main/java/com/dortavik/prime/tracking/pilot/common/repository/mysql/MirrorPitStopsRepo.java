/*
 * Spring Data repository with one JPQL query. It returns the active MirrorPitStops whose hub
 * equals the start hub id and whose mirrorHub equals the end hub id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.MirrorPitStops;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The pairing is directional: swapping the two ids matches the reverse pairing, not the same rows.
 */
@Repository
public interface MirrorPitStopsRepo extends JpaRepository<MirrorPitStops, Long> {

  /**
   * Active mirror entries pairing the start hub with the end hub.
   */
  @Query("select m from MirrorPitStops m where m.hub = :startHubId and m.mirrorHub = :endHubId "
      + "and m.isActive = true")
  List<MirrorPitStops> findByStartHubIdAndEndHubIdAndIsActive(@Param("startHubId") Long startHubId,
      @Param("endHubId") Long endHubId);

}
