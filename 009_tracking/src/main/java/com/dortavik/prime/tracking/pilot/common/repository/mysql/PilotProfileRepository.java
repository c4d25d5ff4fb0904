/*
 * Spring Data JPA repository for Pilot entities keyed by Long, offering only the inherited query
 * methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Pilot;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotProfileRepository extends JpaRepository<Pilot, Long> {
}
