/*
 * Maps one row of the fuel_seq_rules table: a rule tied to a start node and an end node, each
 * given by type and id, together with a fuel pump id, an ActionType and a free-text metaData
 * string. It is a plain entity with accessors, a no-argument constructor for JPA and an all-fields
 * constructor, and computes nothing itself.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.FuelTracking.ActionType;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "fuel_seq_rules")
public class FuelSeqRule extends AbstractEntity {

    /**
     * IDENTITY id is filled by the database on insert, so it is null on a new rule until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Node types and the action type are saved by constant name, so renaming a constant breaks
     * reading existing rows, while reordering constants does not.
     */
    @Column(name = "start_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType startNodeType;

    @Column(name = "start_node_id")
    private Long startNodeId;

    @Column(name = "end_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType endNodeType;

    @Column(name = "end_node_id")
    private Long endNodeId;

    @Column(name = "fuel_pump_id")
    private Long fuelPumpId;

    @Column(name = "action_type")
    @Enumerated(EnumType.STRING)
    private ActionType actionType;

    /**
     * Stored as an opaque string; this class neither parses nor validates it.
     */
    @Column(name = "meta_data")
    private String metaData;
    public Long getId() {
        return id;
    }
    
    public NodeType getStartNodeType() {
        return startNodeType;
    }
    
    public Long getStartNodeId() {
        return startNodeId;
    }
    
    public NodeType getEndNodeType() {
        return endNodeType;
    }
    
    public Long getEndNodeId() {
        return endNodeId;
    }
    
    public Long getFuelPumpId() {
        return fuelPumpId;
    }
    
    public ActionType getActionType() {
        return actionType;
    }
    
    public String getMetaData() {
        return metaData;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public void setStartNodeType(NodeType startNodeType) {
        this.startNodeType = startNodeType;
    }
    
    public void setStartNodeId(Long startNodeId) {
        this.startNodeId = startNodeId;
    }
    
    public void setEndNodeType(NodeType endNodeType) {
        this.endNodeType = endNodeType;
    }
    
    public void setEndNodeId(Long endNodeId) {
        this.endNodeId = endNodeId;
    }
    
    public void setFuelPumpId(Long fuelPumpId) {
        this.fuelPumpId = fuelPumpId;
    }
    
    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }
    
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * No-argument constructor that JPA needs to instantiate the rows it loads.
     */
    public FuelSeqRule() {
    }

    /**
     * ConstructorProperties names each parameter in order, letting bean-aware tools such as JSON
     * mappers call this constructor by property name; the list must stay in the same order as the
     * parameters.
     */
    @ConstructorProperties({"id", "startNodeType", "startNodeId", "endNodeType", "endNodeId", "fuelPumpId", "actionType", "metaData"})
    public FuelSeqRule(Long id, NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId, Long fuelPumpId, ActionType actionType, String metaData) {
        this.id = id;
        this.startNodeType = startNodeType;
        this.startNodeId = startNodeId;
        this.endNodeType = endNodeType;
        this.endNodeId = endNodeId;
        this.fuelPumpId = fuelPumpId;
        this.actionType = actionType;
        this.metaData = metaData;
    }

    /**
     * Reads fields through their getters; null fields print as the text null.
     */
    @Override
    public String toString() {
        return "FuelSeqRule(id=" + this.getId() + ", startNodeType=" + this.getStartNodeType() + ", startNodeId=" + this.getStartNodeId() + ", endNodeType=" + this.getEndNodeType() + ", endNodeId=" + this.getEndNodeId() + ", fuelPumpId=" + this.getFuelPumpId() + ", actionType=" + this.getActionType() + ", metaData=" + this.getMetaData() + ")";
    }
}
