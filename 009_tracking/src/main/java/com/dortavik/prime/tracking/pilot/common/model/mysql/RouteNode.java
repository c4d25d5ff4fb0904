/*
 * JPA entity for a Route_Plan row, placing one hub at a numbered stop of a route; its natural
 * ordering sorts the stops of a route by stop sequence.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "Route_Plan")
@Getter
@Setter
@ToString
public class RouteNode implements Comparable<RouteNode> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "route_id")
    private Long routeId;

    @Column(name = "hub_id")
    private Long hubId;

    @Column(name = "stop_sequence")
    private Integer sequence;

    /**
     * Subtraction of the two sequences gives ascending order, e.g. 2 against 5 gives -3; a null
     * sequence on either side throws NullPointerException when unboxed.
     */
    @Override
    public int compareTo(RouteNode routeNode) {
        return this.sequence - routeNode.sequence;
    }
}
