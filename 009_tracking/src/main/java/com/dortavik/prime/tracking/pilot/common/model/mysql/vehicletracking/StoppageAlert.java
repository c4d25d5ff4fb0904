/*
 * Maps one row of the stoppage_alert table as a JPA entity, with Lombok generating accessors,
 * toString, a builder and the no-arg and all-args constructors. Two hand-written constructors fill
 * it from a VehicleMovementEventDto. The first takes an optional trip and node, and the second
 * copies journey and node from the current VehicleNodeTracking. Both store the stop as a JTS Point
 * and copy the event's start, temp start and end times, leaving the other timestamps, the alert
 * type and the pilot fields null for setters or the builder to fill.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.VehicleMovementEventDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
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
import lombok.ToString;

import org.joda.time.DateTime;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@Entity
@Table(name = "stoppage_alert")
@AllArgsConstructor
public class StoppageAlert extends AbstractEntity {

    private static final long serialVersionUID = 610785871201153479L;

    /**
     * Identity generation leaves id null until the row is inserted and the database assigns the
     * key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    /**
     * The enum is stored by constant name, so renaming a constant breaks reads of existing rows,
     * while reordering constants is harmless.
     */
    @Column(name = "journey_type")
    @Enumerated(EnumType.STRING)
    private JourneyType journeyType;

    @Column(name = "journey_id")
    private Long journeyId;


    @Column(name = "node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nodeType;

    @Column(name = "node_id")
    private Long nodeId;


    /**
     * Only the ids of the neighbouring tracking records are kept, not associations, so loading an
     * alert does not load those records.
     */
    @Column(name = "prev_vnt_id")
    private Long previousVntId;

    @Column(name = "next_vnt_id")
    private Long nextVntId;


    @Column(name = "stoppage_point")
    private Point stoppagePoint;


    @Column(name = "location_string")
    private String locationString;

    @Column(name = "stoppage_start_timestamp")
    private DateTime stoppageStartTimestamp;


    @Column(name = "stoppage_end_timestamp")
    private DateTime stoppageEndTimestamp;


    @Column(name = "temp_start_timestamp")
    private DateTime tempStartTimestamp;


    @Column(name = "ticket_generation_timestamp")
    private DateTime ticketGenerationTimestamp;


    @Column(name = "notification_generation_timestamp")
    private DateTime notificationGenerationTimestamp;


    @Column(name = "departure_timestamp")
    private DateTime departureTimestamp;

    /**
     * The alert type is stored by name as well, and no constructor here sets it.
     */
    @Column(name = "alert_type")
    @Enumerated(EnumType.STRING)
    private AlertType alertType;

    @Column(name = "expected_notification_generation_timestamp")
    private DateTime expectedNotificationGenerationTimestamp;

    @Column(name = "expected_ticket_generation_timestamp")
    private DateTime expectedTicketGenerationTimestamp;

    @Column(name = "notification_pilot_id")
    private Long notificationPilotId;

    @Column(name = "pilot_feedback_reason")
    private String pilotFeedbackReason;

    @Column(name = "ivr_timestamp")
    private DateTime ivrTimestamp;

    /**
     * The trip, the node and both neighbour records are each optional, and a null one leaves its
     * columns null. A non-null trip sets journeyType to TRIP with the trip's id. movementEventDto
     * must be non-null.
     */
    public StoppageAlert(VehicleMovementEventDto movementEventDto, NodeDto nodeDto, LineHaulTrip lht,
                         VehicleNodeTracking prevVnt, VehicleNodeTracking nextVnt) {
        this.vehicleNumber = movementEventDto.getSourceId();
        if (null != lht) {
            this.journeyType = JourneyType.TRIP;
            this.journeyId = lht.getId();
        }
        if (null != nodeDto) {
            this.nodeType = nodeDto.getNodeType();
            this.nodeId = nodeDto.getNodeId();
        }
        if (null != prevVnt) {
            this.previousVntId = prevVnt.getId();
        }
        if (null != nextVnt) {
            this.nextVntId = nextVnt.getId();
        }
        // A new factory with default settings is used, so no SRID is set here. Coordinate takes x
        // then y, hence longitude first: for example, longitude 77.2 and latitude 28.6 give
        // POINT(77.2 28.6).
        GeometryFactory geometryFactory = new GeometryFactory();
        this.stoppagePoint = geometryFactory.createPoint(new Coordinate(movementEventDto.getLongitude(), movementEventDto.getLatitude()));
        this.locationString = movementEventDto.getStoppedLocation();
        this.stoppageStartTimestamp = movementEventDto.getEventStartAt();
        this.tempStartTimestamp = movementEventDto.getTempStartTimestamp();
        this.stoppageEndTimestamp = movementEventDto.getEventEndAt();
    }

    /**
     * Here journey and node come from currentVnt, which must be non-null because it is read
     * without a check. Its journey type is copied as is rather than fixed to TRIP, and only the
     * neighbour records may be null.
     */
    public StoppageAlert(VehicleMovementEventDto movementEventDto, VehicleNodeTracking currentVnt, VehicleNodeTracking prevVnt, VehicleNodeTracking nextVnt) {
        this.vehicleNumber = movementEventDto.getSourceId();
        this.journeyType = currentVnt.getJourneyType();
        this.journeyId = currentVnt.getJourneyId();
        GeometryFactory geometryFactory = new GeometryFactory();
        this.stoppagePoint = geometryFactory.createPoint(new Coordinate(movementEventDto.getLongitude(), movementEventDto.getLatitude()));
        this.locationString = movementEventDto.getStoppedLocation();
        this.stoppageStartTimestamp = movementEventDto.getEventStartAt();
        this.tempStartTimestamp = movementEventDto.getTempStartTimestamp();
        this.stoppageEndTimestamp = movementEventDto.getEventEndAt();
        this.nodeType = currentVnt.getNodeType();
        this.nodeId = currentVnt.getNodeId();
        if (null != prevVnt) {
            this.previousVntId = prevVnt.getId();
        }
        if (null != nextVnt) {
            this.nextVntId = nextVnt.getId();
        }
    }
}
