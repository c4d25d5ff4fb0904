/*
 * JPA entity for one row of node_paths, describing a path from a start node to an end node, each
 * given by an id plus a NodeType, with an active flag and timestamps. Lombok supplies getters,
 * setters, constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;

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

@Entity
@Table(name = "node_paths")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter @ToString
@Setter
public class NodePaths {
    private static final long serialVersionUID = 2988243458777039763L;

    /**
     * Assigned by the database on insert under IDENTITY, so it stays null on instances built but
     * not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "hash_key")
    private String hashKey;

    @Column(name = "start_node_id")
    private Long startNodeId;

    /**
     * Stored as the enum constant's name, so renaming a NodeType constant leaves existing rows
     * unreadable. The same holds for endNodeType.
     */
    @Column(name = "start_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType startNodeType;

    @Column(name = "end_node_id")
    private Long endNodeId;

    @Column(name = "end_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType endNodeType;

    @Column(name = "is_active")
    private Boolean isActive;

    @Column(name = "created_timestamp")
    private DateTime createdTimestamp;

    @Column(name = "last_updated_timestamp")
    private DateTime lastUpdatedTimestamp;
}
