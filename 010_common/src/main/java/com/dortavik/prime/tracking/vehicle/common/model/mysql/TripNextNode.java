/*
 * Holds, per journey, the next node expected on its route: the node's code, id and type, and when
 * it was reached. Rows are not audited, unlike the trip fueling and waiting-time entities.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "trip_next_node")
@Getter
@Setter
@NoArgsConstructor
public class TripNextNode extends AbstractEntity {

    /**
     * Fills in only the journey key, so the next-node fields stay null until set; the id is
     * assigned by the database on insert.
     */
    public TripNextNode(JourneyType journeyType, Long journeyId) {
        this.journeyType = journeyType;
        this.journeyId = journeyId;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "journey_id")
    private Long journeyId;

    @Column(name = "journey_type")
    @Enumerated(EnumType.STRING)
    private JourneyType journeyType;

    @Column(name = "next_node_code")
    private String nextNodeCode;

    @Column(name = "next_node_id")
    private Long nextNodeId;

    @Column(name = "next_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nextNodeType;

    /**
     * Stays null until the node is reached, since neither constructor sets it.
     */
    @Column(name = "next_node_reached_time")
    private DateTime nextNodeReachedTime;

}
