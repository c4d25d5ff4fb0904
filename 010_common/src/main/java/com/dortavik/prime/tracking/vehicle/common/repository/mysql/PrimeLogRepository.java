/*
 * Spring Data JPA repository for PrimeLog rows. It has only the inherited CRUD methods.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PrimeLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PrimeLogRepository extends JpaRepository<PrimeLog, Long> {

}
