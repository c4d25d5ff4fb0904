/*
 * Spring Data JPA repository that fetches one-second analysis rows for several pilot activities at
 * once; the activity ids are passed as Double values, not Long.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotActivityOneSecDataAna;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotActivityOneSecDataAnaRepository extends JpaRepository<PilotActivityOneSecDataAna, Long> {

  List<PilotActivityOneSecDataAna> findByPilotActivityIdIn(List<Double> pilotActivityIds);

}
