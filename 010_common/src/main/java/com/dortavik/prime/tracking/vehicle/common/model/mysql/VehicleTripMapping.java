/*
 * Maps a row of vehicle_trip_mapping, which pairs a vehicle number with a line-haul trip id over a
 * span set by start and end timestamps. The class declares no constructors, so instances come from
 * the implicit no-argument constructor and are filled through setters; they are persisted through
 * VehicleTripMappingMySqlRepository.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "vehicle_trip_mapping")
public class VehicleTripMapping extends AbstractEntity {

    /**
     * The database assigns the id on insert through an identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is a plain id value with no JPA relationship, so loading a mapping does not fetch the
     * trip, and nothing here checks that the trip exists.
     */
    @Column(name = "line_haul_trip_id")
    private Long lineHaulTripId;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "start_timestamp")
    private DateTime startTimestamp;

    @Column(name = "end_timestamp")
    private DateTime endTimestamp;

    public Long getId() {
        return this.id;
    }

    public Long getLineHaulTripId() {
        return this.lineHaulTripId;
    }

    public String getVehicleNumber() {
        return this.vehicleNumber;
    }

    public DateTime getStartTimestamp() {
        return this.startTimestamp;
    }

    public DateTime getEndTimestamp() {
        return this.endTimestamp;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLineHaulTripId(Long lineHaulTripId) {
        this.lineHaulTripId = lineHaulTripId;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setStartTimestamp(DateTime startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }
}
