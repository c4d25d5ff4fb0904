/*
 * Spring Data generates the implementation, giving save, find and delete for event log rows keyed
 * by id.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripEventLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineHaulTripEventLogRepository extends JpaRepository<LineHaulTripEventLog, Long> {

}
