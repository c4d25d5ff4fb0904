/*
 * Spring Data JPA repository giving the inherited CRUD and paging methods for DummyPilotActivity
 * rows keyed by Long id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DummyPilotActivitySQLRepository extends JpaRepository<DummyPilotActivity, Long> {

}
