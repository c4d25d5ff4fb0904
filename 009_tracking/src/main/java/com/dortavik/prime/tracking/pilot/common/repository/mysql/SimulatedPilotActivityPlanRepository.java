/*
 * Spring Data JPA repository giving CRUD and paging for SimulatedPilotActivityPlan entities keyed
 * by Long, with no extra queries.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SimulatedPilotActivityPlanRepository extends JpaRepository<SimulatedPilotActivityPlan, Long> {


}
