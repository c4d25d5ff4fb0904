/*
 * Maps a row of section_hardship_rate to a JPA entity that links a section to an incentive type,
 * subtype and numeric rate, where the section is bounded by a start node and an end node, each
 * given as a type plus an id. Lombok builds the accessors, toString and a builder over the
 * all-arguments constructor, and the explicit empty constructor is kept for JPA.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.incentive;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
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
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@Entity
@Table(name = "section_hardship_rate")
@ToString
@AllArgsConstructor
public class SectionHardshipRate extends AbstractEntity {
    private static final long serialVersionUID = 1654060144730L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the enum constant's name, so renaming a NodeType constant leaves existing rows
     * unreadable, while reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "start_node_type")
    protected NodeType startNodeType;

    @Column(name = "start_node_id")
    protected Long startNodeId;

    @Enumerated(EnumType.STRING)
    @Column(name = "end_node_type")
    protected NodeType endNodeType;

    @Column(name = "end_node_id")
    protected Long endNodeId;

    /**
     * JPQL refers to this field as incentiveType, but native SQL uses the column name type.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private IncentiveType incentiveType;
    @Column(name = "sub_type")
    @Enumerated(EnumType.STRING)
    private IncentiveSubType incentiveSubType;
    @Column(name = "rate")
    private Double rate;

    public SectionHardshipRate() {
    }
}
