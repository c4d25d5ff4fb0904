/*
 * Spring Data JPA repository for VehicleEventSchedule entities with Long ids, whose queries Spring
 * Data derives from the method names.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleEventScheduleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleEventSchedule;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleEventScheduleRepository extends JpaRepository<VehicleEventSchedule, Long> {
    /**
     * Returns the single matching schedule, or null when none matches; Spring Data throws an
     * exception when more than one row matches.
     */
    VehicleEventSchedule findByVehicleNumberEqualsAndVehicleEventScheduleTypeEquals(String vehicleNumber, VehicleEventScheduleType vehicleEventScheduleType);

    List<VehicleEventSchedule> findByVehicleEventScheduleTypeEquals(VehicleEventScheduleType vehicleEventScheduleType);

    List<VehicleEventSchedule> findByVehicleNumberEquals(String vehicleNumber);

    /**
     * Selects schedules of the given type that were last updated before the given time.
     */
    List<VehicleEventSchedule> findByLastUpdatedTimestampBeforeAndAndVehicleEventScheduleTypeEquals(DateTime lastUpdatedTimestamp, VehicleEventScheduleType vehicleEventScheduleType);

    /**
     * Returns schedules of every type updated after the given time.
     */
    List<VehicleEventSchedule> findByLastUpdatedTimestampAfter(DateTime lastUpdatedTimestamp);
}
