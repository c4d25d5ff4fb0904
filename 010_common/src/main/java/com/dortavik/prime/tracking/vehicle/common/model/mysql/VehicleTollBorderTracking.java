/*
 * A JPA entity for the vehicle_toll_border_tracking table, one row per node a journey passes, with
 * the node's type and id, its start and end node names, its stop sequence, and GPS entry and exit
 * times. Lombok generates the accessors, builder, constructors and toString. Instances sort by
 * stop sequence, and a start/end pair forms a text key.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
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

/**
 * This class contains details on when and where vehicle entered into different states in tracking
 */

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "vehicle_toll_border_tracking")
@ToString
public class VehicleTollBorderTracking extends AbstractEntity implements Comparable<VehicleTollBorderTracking>  {

    private static final long serialVersionUID = 610785871977407379L;

    /**
     * primary key for this table
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Groups the rows of one journey; the repository's lookups all filter on this column.
     */
    @Column(name = "journey_id")
    private Long journeyId;

    @Column(name = "start_node")
    private String startNode;
    @Column(name = "end_node")
    private String endNode;
    /**
     * Stored as the enum constant's name, so renaming a NodeType constant breaks rows that are
     * already saved.
     */
    @Column(name = "node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nodeType;

    @Column(name = "node_id")
    private Long nodeId;



    /**
     * sequence of stops in this journey
     */
    @Column(name = "stop_sequence")
    private Integer stopSequence;

    /**
     * timestamp when vehicle entered a state
     */
    @Column(name = "gps_in_timestamp")
    private DateTime gpsInTimestamp;

    /**
     * timestamp when vehicle exited a state
     */
    @Column(name = "gps_out_timestamp")
    private DateTime gpsOutTimestamp;

    /**
     * Joins the start and end node with an underscore, for example "A" and "B" give "A_B"; a null
     * node is appended as the text "null".
     */
    public String getUniqueKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(startNode);
        sb.append("_");
        sb.append(endNode);
        return sb.toString();
    }

    /**
     * Sorts ascending by stop sequence, for example 2 against 5 gives -3, so stop 2 comes first; a
     * null stopSequence throws NullPointerException when unboxed.
     */
    @Override
    public int compareTo(VehicleTollBorderTracking vtbt) {
        return this.stopSequence - vtbt.stopSequence;
    }

}
