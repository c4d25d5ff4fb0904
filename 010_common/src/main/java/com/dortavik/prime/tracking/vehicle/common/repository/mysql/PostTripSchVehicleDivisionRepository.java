/*
 * Spring Data repository for the vehicle division entity, keyed by vehicle number.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PostTripSchVehicleDivision;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PostTripSchVehicleDivisionRepository
    extends JpaRepository<PostTripSchVehicleDivision, String> {

  /**
   * The query is derived from the method name; no match yields an empty list.
   */
  List<PostTripSchVehicleDivision> findBySchedulerVersionEquals(int schedulerVersion);

}
