/*
 * Spring Data access to TripAcceptRejectMetadata rows, looked up by vehicle number, pilot trip
 * action or line-haul trip id. Most methods consider only active rows, but the native trip query
 * and findByPilotTripAction do not filter on the active flag.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TripAcceptRejectMetadataRepository extends JpaRepository<TripAcceptRejectMetadata, Long> {

    /**
     * Single-result method: returns null when no active row has this vehicle and action, and fails
     * if more than one does.
     */
    TripAcceptRejectMetadata findByVehicleNumberAndPilotTripActionAndIsActiveTrue(String vehicleNumber, PilotTripAction pilotTripAction);

    /**
     * Native SQL that keeps the row with the latest event_fired_timestamp for the trip, whether or
     * not it is active; returns null when the trip has no rows.
     */
    @Query(value = "select * from trip_accept_reject_metadata where line_haul_trip_id = (?1) order by event_fired_timestamp desc limit 1", nativeQuery = true)
    TripAcceptRejectMetadata findByLineHaulTripIdOrderByIdDesc(Long lineHaulTripId);

    List<TripAcceptRejectMetadata> findByVehicleNumberInAndPilotTripActionAndIsActiveTrue(List<String> vehicleNumbers,
            PilotTripAction pilotTripAction);

    /**
     * Returns the active row for the vehicle with the newest eventFiredTimeStamp, or null when the
     * vehicle has none.
     */
    TripAcceptRejectMetadata findFirstByVehicleNumberAndIsActiveTrueOrderByEventFiredTimeStampDesc(String vehicleNumber);

    /**
     * Returns every row with the given action, active or not.
     */
    List<TripAcceptRejectMetadata> findByPilotTripAction(PilotTripAction mapping);
}
