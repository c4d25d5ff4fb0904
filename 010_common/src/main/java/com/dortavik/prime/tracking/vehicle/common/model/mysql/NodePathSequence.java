/*
 * JPA entity for one row of node_path_sequence: a node, given by id and type, at a numbered stop
 * within the path whose id it stores, with Lombok generating accessors, constructors and a
 * builder.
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
@Table(name = "node_path_sequence")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter @ToString
@Setter
public class NodePathSequence {
    private static final long serialVersionUID = 2988243459756763L;

    /**
     * Null until the entity is first persisted, because with IDENTITY the database assigns it on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id column, not a mapped association, so loading this row does not load the path.
     */
    @Column(name = "node_path_id")
    private Long nodePathId;

    @Column(name = "seq_node_id")
    private Long seqNodeId;

    @Column(name = "seq_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType seqNodeType;

    @Column(name = "stop_sequence")
    private Integer stopSequence;

    @Column(name = "is_active")
    private Boolean isActive;

    @Column(name = "created_timestamp")
    private DateTime createdTimestamp;

    @Column(name = "last_updated_timestamp")
    private DateTime lastUpdatedTimestamp;
}
