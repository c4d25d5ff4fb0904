/*
 * Spring Data repository with the standard JpaRepository operations on EtaChangeLog rows, adding
 * nothing.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.EtaChangeLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EtaChangeLogRepository extends JpaRepository<EtaChangeLog, Long> {
}
