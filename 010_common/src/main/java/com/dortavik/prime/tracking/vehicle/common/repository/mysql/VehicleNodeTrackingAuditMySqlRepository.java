/*
 * Spring Data JPA repository giving standard CRUD and paging on VehicleNodeTrackingAudit rows
 * keyed by a Long id.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleNodeTrackingAudit;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleNodeTrackingAuditMySqlRepository extends JpaRepository
    <VehicleNodeTrackingAudit, Long> {

}
