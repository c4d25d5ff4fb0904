/*
 * Spring Data JPA repository for LineHaulTripTrack rows keyed by Long id, with a lookup of only
 * the active rows among given ids.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineHaulTripTrackMySqlRepository extends JpaRepository<LineHaulTripTrack, Long> {

  List<LineHaulTripTrack> findByIdInAndIsActiveIsTrue(List<Long> ids);
}
