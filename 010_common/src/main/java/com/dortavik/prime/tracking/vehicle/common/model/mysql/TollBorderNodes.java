/*
 * JPA entity for a row of the nodes table: a node with a code, a NodeType, a latitude and
 * longitude position, free-text tags and an active flag, with Lombok-generated accessors,
 * constructors and builder.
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

@Entity
@Table(name = "nodes")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter @ToString
@Setter
public class TollBorderNodes {
    private static final long serialVersionUID = 2988243458777035575L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "code")
    private String code;

    /**
     * Saved as the constant name rather than an ordinal, so the column stays valid if NodeType
     * constants are reordered but not if they are renamed.
     */
    @Column(name = "node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nodeType;

    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "tags")
    private String tags;

    @Column(name = "is_active")
    private Boolean isActive;
}
