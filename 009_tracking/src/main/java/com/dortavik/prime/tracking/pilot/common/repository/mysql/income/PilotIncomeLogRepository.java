/*
 * Spring Data JPA repository giving CRUD for PilotIncomeLog entities keyed by Long.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.income;

import com.dortavik.prime.tracking.pilot.common.model.mysql.income.PilotIncomeLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotIncomeLogRepository extends JpaRepository<PilotIncomeLog, Long> {

}
