/*
 * Spring Data JPA repository that records which pilot is mapped to which vehicle, and when.
 * Lookups go by pilot or by vehicle number and filter on mapping status and the active flag. Each
 * one either tests a point in time against the mapped start and end, or picks the latest mapping
 * by start or creation time. The two native time-window queries bind the timestamp as a Long and
 * the status as text, so callers must pass them in the form the columns store.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotVehicleMappingRepository extends JpaRepository<PilotVehicleMapping, Long> {

  List<PilotVehicleMapping> findByIsActiveIsTrueAndMappingStatus(PilotVehicleMappingStatus mappingStatus);

  /**
   * The pilot's active mapping covering the timestamp (epoch millis; an open end counts as
   * covering), not in the given status; the latest started one when several match.
   */
  @Query(value = "select * from pilot_vehicle_mapping where pilot_id = :pilotId "
      + "and mapped_start_time <= :timestamp and (mapped_end_time is null or mapped_end_time >= :timestamp) "
      + "and mapping_status != :status and is_active = 1 order by mapped_start_time desc limit 1",
      nativeQuery = true)
  Optional<PilotVehicleMapping> findByPilotIdAndTimeStampAndPilotVehicleMappingStatusNot(
      @Param("pilotId") Long pilotId, @Param("timestamp") Long timestamp,
      @Param("status") String status);

  List<PilotVehicleMapping> findByPilotIdInAndMappingStatusInAndIsActiveIsTrue(List<Long> pilotIds, List<PilotVehicleMappingStatus> mappingStatusList);

  /**
   * Both bounds are strict. A mapping with no end time never passes the end-after test, because a
   * SQL comparison with null is not true, so open-ended mappings are left out here.
   */
  List<PilotVehicleMapping> findByVehicleNumberAndMappedStartTimeBeforeAndMappedEndTimeAfterAndMappingStatusAndIsActiveTrue(String vehicleNumber, DateTime mappedStartTime, DateTime mappedEndTime, PilotVehicleMappingStatus mappingStatus);

  /**
   * Only the start bound is checked, so open-ended mappings are included, and so are mappings that
   * ended before the given time.
   */
  List<PilotVehicleMapping> findByVehicleNumberAndMappedStartTimeBeforeAndMappingStatusAndIsActiveTrue(String vehicleNumber, DateTime mappedStartTime, PilotVehicleMappingStatus mappingStatus);

  /**
   * Vehicle counterpart of the pilot time-window query: among active mappings that cover the
   * timestamp and are not in the given status, the latest started one wins. For example, a mapping
   * starting at 100 with no end and one starting at 200 and ending at 300 both cover 250, and the
   * one starting at 200 is returned.
   */
  @Query(value = "select * from pilot_vehicle_mapping where vehicle_number = :vehicleNumber "
      + "and mapped_start_time <= :timestamp and (mapped_end_time is null or mapped_end_time >= :timestamp) "
      + "and mapping_status != :status and is_active = 1 order by mapped_start_time desc limit 1",
      nativeQuery = true)
  Optional<PilotVehicleMapping> findByVehicleNumberAndTimeStampAndPilotVehicleMappingStatusNot(
      @Param("vehicleNumber") String vehicleNumber, @Param("timestamp") Long timestamp,
      @Param("status") String status);

  List<PilotVehicleMapping> findByVehicleNumberInAndMappingStatusAndIsActiveIsTrue(List<String> vehicleNumbers, PilotVehicleMappingStatus mappingStatus);

  List<PilotVehicleMapping> findByVehicleNumberInAndMappingStatusInAndIsActiveIsTrue(List<String> vehicleNumbers, List<PilotVehicleMappingStatus> mappingStatusList);

  /**
   * For each vehicle, its active COMPLETED mapping with the latest mapped end time.
   */
  @Query(value = "select pvm.* from pilot_vehicle_mapping pvm join (select vehicle_number, "
      + "max(mapped_end_time) as max_end from pilot_vehicle_mapping where vehicle_number in (:vehicleNumbers) "
      + "and mapping_status = 'COMPLETED' and is_active = 1 group by vehicle_number) latest "
      + "on latest.vehicle_number = pvm.vehicle_number and latest.max_end = pvm.mapped_end_time "
      + "where pvm.mapping_status = 'COMPLETED' and pvm.is_active = 1", nativeQuery = true)
  List<PilotVehicleMapping> findLastActiveCompletedPilotVehicleMappingForVehicleList(
      @Param("vehicleNumbers") List<String> vehicleNumbers);

  /**
   * Returns the pilot's latest active mapping by mapped start time, whatever its status, or null
   * when the pilot has none.
   */
  PilotVehicleMapping findTop1ByPilotIdAndIsActiveIsTrueOrderByMappedStartTimeDesc(Long pilotId);

  PilotVehicleMapping findTop1ByVehicleNumberAndIsActiveIsTrueOrderByMappedStartTimeDesc(String vehicleNumber);

  PilotVehicleMapping findTopByPilotIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(Long pilotId);

  /**
   * No ordering is given, so when several active mappings share the status, the row returned is
   * whichever the database yields first.
   */
  PilotVehicleMapping findTopByPilotIdAndMappingStatusAndIsActiveIsTrue(Long pilotId, PilotVehicleMappingStatus mappingStatus);

  PilotVehicleMapping findTopByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(String vehicleNumber);

  PilotVehicleMapping findTopByVehicleNumberAndMappingStatusAndIsActiveIsTrue(String vehicleNumber, PilotVehicleMappingStatus mappingStatus);

}
