/*
 * Declares route lookup by id, with a missing route reported as an empty Optional.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Route;

import java.util.Optional;

public interface RouteService {
	
	public Optional<Route> getRouteById(Long id);
}
