/*
 * Maps one row of the pilot_activity_uns table to a JPA entity, with getters, setters and toString
 * generated by Lombok. It holds no logic, so callers set and read every value through the
 * generated accessors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.StoppageType;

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

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Entity
@Table(name = "pilot_activity_uns")
public class PilotActivityUns {

    /**
     * The id stays null on new instances; GenerationType.AUTO lets the JPA provider choose how the
     * key is generated when the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    @Column(name = "activity_id")
    private Long activityId;

    @Column(name = "end_time")
    private DateTime endTime;

    @Column(name = "journey_id")
    private Long journeyId;

    @Column(name = "node_identified")
    private String nodeIdentified;

    /**
     * Stored as the constant's name rather than its ordinal, so renaming a StoppageType constant
     * breaks existing rows, while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "stoppage_type")
    private StoppageType stoppageType;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "section")
    private String section;

    @Column(name = "start_time")
    private DateTime startTime;

    @Column(name = "trip_code")
    private String tripCode;

    @Column(name = "time")
    private Double time;

    @Column(name = "vc_id")
    private Long vcId;

    @Column(name = "movement_id")
    private Long movementId;

    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    /**
     * A boxed Boolean, so this can be null as well as true or false.
     */
    @Column(name = "is_considerable")
    private Boolean isConsiderable;
}
