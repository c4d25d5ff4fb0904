/*
 * Maps a row of the pilot_penalty table through JPA. It ties a penalty type and amount to a pilot
 * and to activity, duty and trip ids, with a verification flag. Lombok supplies getters, setters
 * and toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Table(name = "pilot_penalty")
@Entity
@Getter
@Setter
@ToString
public class PilotPenalty extends AbstractEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "pilot_activity_id")
    private Long pilotActivityId;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "pilot_duty_id")
    private Long pilotDutyId;

    @Column(name = "pilot_trip_id")
    private Long pilotTripId;

    /**
     * Stored as the constant's name, so renaming a PenaltyType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private PenaltyType type;

    @Column(name = "amount")
    private Double amount;

    @Column(name = "is_verified")
    private Boolean isVerified;

}
