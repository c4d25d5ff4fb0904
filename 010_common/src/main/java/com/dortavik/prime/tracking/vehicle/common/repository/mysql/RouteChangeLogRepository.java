/*
 * Spring Data JPA repository for RouteChangeLog rows. It has only the inherited CRUD methods.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.RouteChangeLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RouteChangeLogRepository extends JpaRepository<RouteChangeLog, Long> {

}
