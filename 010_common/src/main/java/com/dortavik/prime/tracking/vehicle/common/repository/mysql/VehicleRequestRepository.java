/*
 * Spring Data JPA repository for VehicleRequest rows. Two native SQL queries filter by a status
 * passed as a String and apply no is_active condition. The derived queries keep only active rows
 * and select by journey id (single or batch), journey type, request type (one or a list) and, in
 * some, status. Several return the newest first by last-updated time.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleRequest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Statuses are passed by constant name to the native queries.
 */
public interface VehicleRequestRepository extends JpaRepository<VehicleRequest, Long> {

  /**
   * Returns rows whatever their active flag, since the SQL has no is_active condition.
   */
  @Query(value = "select * from vehicle_request where request_status = :status", nativeQuery = true)
  List<VehicleRequest> findByVehicleRequestStatus(@Param("status") String vehicleRequestStatus);

  @Query(value = "select * from vehicle_request where vehicle_number = :vehicleNumber"
      + " and request_status = :status", nativeQuery = true)
  List<VehicleRequest> findByVehicleNumberAndVehicleRequestStatus(
      @Param("vehicleNumber") String vehicleNumber, @Param("status") String vehicleRequestStatus);

  /**
   * Takes a batch of journey ids, one journey type and exactly one request type; the variant below
   * takes a list of request types.
   */
  List<VehicleRequest> findAllByJourneyIdInAndJourneyTypeAndVehicleRequestTypeAndIsActiveIsTrue(
      List<Long> journeyIds, JourneyType journeyType, VehicleRequestType vehicleRequestType);

  List<VehicleRequest> findByJourneyIdAndJourneyTypeAndIsActiveIsTrue(Long journeyId,
      JourneyType journeyType);

  List<VehicleRequest> findAllByJourneyIdInAndJourneyTypeAndVehicleRequestTypeInAndIsActiveIsTrue(
      List<Long> journeyIds, JourneyType journeyType, List<VehicleRequestType> vehicleRequestTypes);

  /**
   * Ordered by last update descending, so index 0 is the most recently updated request.
   */
  List<VehicleRequest> findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
      Long journeyId, JourneyType journeyType, List<VehicleRequestType> vehicleRequestTypes);

  /**
   * Status is bound here as the enum through JPA, unlike the String status of the native queries.
   */
  List<VehicleRequest> findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
      Long journeyId, JourneyType journeyType, VehicleRequestType vehicleRequestType,
      VehicleRequestStatus vehicleRequestStatus);

  List<VehicleRequest> findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
      Long journeyId, JourneyType journeyType, List<VehicleRequestType> vehicleRequestTypes,
      VehicleRequestStatus vehicleRequestStatus);

  List<VehicleRequest> findByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndIsActiveIsTrue(
      Long journeyId, JourneyType journeyType, VehicleRequestType vehicleRequestType);
}
