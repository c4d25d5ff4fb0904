/*
 * Holds one mileage_data row: a mileage value for a start and end node pair, distinguished by
 * vehicle display type and commodity nature. Lombok generates the getters, setters and toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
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
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@Table(name = "mileage_data")
public class MileageData extends AbstractEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vehicle_display_type")
    private String vehicleDisplayType;

    /**
     * All three enums here are stored by constant name, so renaming a constant stops existing rows
     * from mapping back to it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "commodity_nature")
    private CommodityNature commodityNature;

    @Column(name = "start_node_id")
    private Long startNodeId;

    @Enumerated(EnumType.STRING)
    @Column(name = "start_node_type")
    private NodeType startNodeType;

    @Column(name = "end_node_id")
    private Long endNodeId;

    @Enumerated(EnumType.STRING)
    @Column(name = "end_node_type")
    private NodeType endNodeType;

    @Column(name = "node_hash")
    private String nodeHash;

    @Column(name = "mileage_value")
    private Double mileageValue;

    /**
     * Because this is a Boolean wrapper, Lombok names the accessors getIsException and
     * setIsException, not isException. Its value may be null.
     */
    @Column(name = "is_exception")
    private Boolean isException;
}
