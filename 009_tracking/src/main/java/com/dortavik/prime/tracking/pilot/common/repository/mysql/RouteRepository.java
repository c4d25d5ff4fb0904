/*
 * Spring Data access to Route rows with Long ids; the one custom query returns every route whose
 * active flag is true.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Route;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RouteRepository extends JpaRepository<Route, Long> {
    List<Route> findByIsActiveIsTrue();
}
