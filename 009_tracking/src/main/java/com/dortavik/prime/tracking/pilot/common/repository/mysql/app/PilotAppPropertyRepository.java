/*
 * Spring Data repository for PilotAppProperty entities keyed by Long, adding a lookup filtered by
 * the active flag.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppProperty;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface PilotAppPropertyRepository extends CrudRepository<PilotAppProperty, Long> {

	/**
	 * Spring Data derives this query from the method name, returning entities whose isActive
	 * equals the argument.
	 */
	List<PilotAppProperty> findByIsActive(Boolean isActive);
}
