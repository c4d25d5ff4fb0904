/*
 * Spring Data derives each query from its method name; the queries read and count VehicleSupply
 * rows by availability time, zone and vehicle type.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleSupply;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.repository.CrudRepository;

public interface VehicleSupplyRepository extends CrudRepository<VehicleSupply, Long> {
    List<VehicleSupply> findByAvailabilityTimestampNotNullAndAvailabilityTimestampLessThanAndVehicleType(DateTime now,
                                                                                                         VehicleType type);

    Long countByZoneIdAndAvailabilityTimestampLessThanAndVehicleType(Long zoneId, DateTime availabilityTimestamp,
                                                                     VehicleType type);

    /**
     * Between includes both bounds, so a row whose time equals exactly startTimestamp or
     * endTimestamp is counted.
     */
    Long countByZoneIdAndAvailabilityTimestampBetweenAndVehicleType(Long zoneId, DateTime startTimestamp,
                                                                    DateTime endTimestamp, VehicleType type);

    /**
     * Overridden so that it returns a List rather than CrudRepository's Iterable.
     */
    @Override
    List<VehicleSupply> findAll();

    /**
     * Returns null when no row matches and throws when more than one row has this vehicle number.
     */
    VehicleSupply findByVehicleNumber(String vehicleNumber);
}
