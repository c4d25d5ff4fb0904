/*
 * Maps a row of vehicle_trip_mapping, linking a vehicle number to a line-haul trip id for the span
 * between a start and an end timestamp. Lombok generates only getters and setters. Instances are
 * therefore created with the implicit no-argument constructor and filled through setters.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@Table(name = "vehicle_trip_mapping")
public class VehicleTripMapping extends AbstractEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(name = "line_haul_trip_id")
    private Long lineHaulTripId;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "start_timestamp")
    private DateTime startTimestamp;

    @Column(name = "end_timestamp")
    private DateTime endTimestamp;
}
