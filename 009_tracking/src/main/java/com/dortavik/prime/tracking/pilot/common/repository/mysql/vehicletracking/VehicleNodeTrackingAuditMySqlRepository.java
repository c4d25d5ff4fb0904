/*
 * Spring Data JPA repository for VehicleNodeTrackingAudit rows that adds no queries beyond the
 * inherited CRUD, paging and sorting methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.vehicletracking;

import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingAudit;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleNodeTrackingAuditMySqlRepository extends
    JpaRepository<VehicleNodeTrackingAudit, Long> {

}
