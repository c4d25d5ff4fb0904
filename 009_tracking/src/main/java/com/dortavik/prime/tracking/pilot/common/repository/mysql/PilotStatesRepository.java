/*
 * Spring Data JPA repository for per-pilot state rows, looked up by pilot id; it returns null when
 * the pilot has none.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotStates;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotStatesRepository extends JpaRepository<PilotStates, Long> {

  PilotStates findByPilotId(Long pilotId);

}
