/*
 * Maps a row of the vehicle_request table to a JPA entity that records a request about a vehicle.
 * The row holds the vehicle number, the request type and status, the journey it concerns,
 * free-text metadata, and who approved it and when. Lombok generates getters, setters, a builder,
 * an all-arguments constructor and the no-arguments constructor JPA needs. Nothing in the class
 * checks values or keeps fields consistent.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "vehicle_request")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class VehicleRequest extends AbstractEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    /**
     * Stored by enum constant name, so renaming a constant breaks rows already written.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "request_type")
    private VehicleRequestType vehicleRequestType;

    @Enumerated(EnumType.STRING)
    @Column(name = "request_status")
    private VehicleRequestStatus vehicleRequestStatus;

    @Column(name = "journey_id")
    private Long journeyId;

    @Enumerated(EnumType.STRING)
    @Column(name = "journey_type")
    private JourneyType journeyType;

    @Column(name = "meta_data")
    private String metaData;

    /**
     * Holds only the approver's numeric id, not a mapped relation.
     */
    @Column(name = "approved_by")
    private Long approvedById;

    @Column(name = "approval_timestamp")
    private DateTime approvalTimestamp;
}
