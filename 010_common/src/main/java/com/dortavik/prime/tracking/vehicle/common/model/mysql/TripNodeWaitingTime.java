/*
 * Records how long a journey stayed at one node, built either from a VcDto or from a VCReplica row
 * paired with its VCNodeReplica, and audited by Envers. The creation time is stamped just before
 * the first insert, and the waiting time comes from the GPS in and out times.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.vehicle.common.dto.vc.VcDto;

import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Entity
@Table(name = "trip_node_waiting_time")
@Getter
@Setter
@NoArgsConstructor
@Audited
public class TripNodeWaitingTime implements IPrimeNode {

    public TripNodeWaitingTime(VcDto newNode) {
        this.journeyId = newNode.getJourneyId();
        this.nodeId = newNode.getNodeId();
        this.nodeType = newNode.getNodeType();
        this.gpsInTime = newNode.getEventStartTime();
        this.gpsOutTime = newNode.getEventEndTime();
        this.eventType = newNode.getEventType();
    }

    /**
     * Takes the journey, times and event type from the replica, but the node id and type from
     * vcNodeReplica rather than from the replica's own node column.
     */
    public TripNodeWaitingTime(VCReplica newNode, VCNodeReplica vcNodeReplica) {
        this.journeyId = newNode.getJourneyId();
        this.nodeId = vcNodeReplica.getNodeId();
        this.nodeType = vcNodeReplica.getNodeType();
        this.gpsInTime = newNode.getEventStartTime();
        this.gpsOutTime = newNode.getEventEndTime();
        this.eventType = newNode.getEventType();
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "journey_id")
    private Long journeyId;

    @Column(name = "vnt_id")
    private Long vntId;

    @Column(name = "node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nodeType;

    @Column(name = "node_id")
    private Long nodeId;

    @Column(name = "gps_in_timestamp")
    private DateTime gpsInTime;

    @Column(name = "gps_out_timestamp")
    private DateTime gpsOutTime;

    @Column(name = "running_status")
    private String eventType;

    /**
     * Runs just before the first insert and overwrites any value set earlier, so the non-null
     * created_timestamp column is filled on every save.
     */
    @PrePersist
    protected void onCreate() {
        this.createdTimestamp = DateTime.now();
    }

    @Column(nullable = false, name="created_timestamp")
    protected DateTime createdTimestamp;

    /**
     * Subtracts in-time from out-time in milliseconds: in at 1,000 and out at 61,000 gives 60,000.
     * Both times must be set, because a null one throws NullPointerException.
     */
    @JsonIgnore
    public long getWaitingTime() {
        return this.gpsOutTime.getMillis() - this.gpsInTime.getMillis();
    }

    @JsonIgnore
    public static Comparator<TripNodeWaitingTime> getStartTimeComparator() {
        return new Comparator<TripNodeWaitingTime>() {

            @Override
            public int compare(TripNodeWaitingTime vc1, TripNodeWaitingTime vc2) {

                // Both times are cut to whole seconds before subtracting, so in-times of 10,500
                // and 12,999 ms give 10 - 12 = -2 and the first sorts earlier, while times inside
                // the same second compare equal.
                return (int) ((vc1.getGpsInTime().getMillis() / 1000)
                        - (vc2.getGpsInTime().getMillis()) / 1000);
            }

        };
    }
}
