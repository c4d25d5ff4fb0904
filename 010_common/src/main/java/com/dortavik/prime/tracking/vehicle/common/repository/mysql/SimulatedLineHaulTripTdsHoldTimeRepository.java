/*
 * Spring Data JPA repository for simulated line-haul trip TDS hold times. It looks them up in bulk
 * by vehicle node tracking id.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTripTdsHoldTime;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SimulatedLineHaulTripTdsHoldTimeRepository extends JpaRepository<SimulatedLineHaulTripTdsHoldTime,
    Long> {

  List<SimulatedLineHaulTripTdsHoldTime> findByVehicleNodeTrackingIdIn(List<Long> vehicleNodeTrackingIds);

}
