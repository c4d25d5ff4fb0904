/*
 * Spring Data JPA repository for scrap tyre records. It finds them by serial number, or by vehicle
 * number and how far the vehicle has got through its in and out timestamps.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ScrapTyre;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScrapTyreInfoRepository extends JpaRepository<ScrapTyre, Long> {
  /**
   * Returns a list, since several records can share a serial number.
   */
  List<ScrapTyre> findBySerialNumber(String serialNumber);

  /**
   * Matches records whose vehicle has neither an in nor an out timestamp yet.
   */
  List<ScrapTyre> findByVehicleNumberAndVehicleInTimestampIsNullAndVehicleOutTimestampIsNull(
          String vehicleNumber);

  /**
   * Matches vehicles that are in but not yet out, at the given node tracking.
   */
  List<ScrapTyre> findByVehicleNumberAndVehicleNodeTrackingIdAndVehicleInTimestampIsNotNullAndVehicleOutTimestampIsNull(
          String vehicleNumber,Long nodeTrackingId);

}
