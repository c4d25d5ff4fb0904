/*
 * Maps the fuel_pump_inter_node table, whose rows tie a start node and an end node, each given by
 * type and id, to a fuel pump id and a detour distance in meters. Its primary key is not generated
 * but built as a string from those fields by updateHash, which the three argument-taking
 * constructors call and the JPA callbacks call again before insert and update. A second derived
 * string, startEndNodeHash, names only the start and end pair, and the static getStartEndNodeHash
 * builds the same form from loose values so callers can match it. The callbacks also stamp the
 * created and last-updated times.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.annotations.OptimisticLock;
import org.joda.time.DateTime;

@Entity
@Table(name = "fuel_pump_inter_node")
public class FuelPumpInterNode {

    /**
     * Primary key made from start node, fuel pump and end node, so one row exists per such triple;
     * it is set only by updateHash or its setter.
     */
    @Id
    @Column(name = "start_fuel_end_node_hash")
    private String startFuelEndNodeHash;

    @Column(name = "start_node_id")
    private Long startNodeId;

    @Column(name = "start_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType startNodeType;

    @Column(name = "end_node_id")
    private Long endNodeId;

    @Column(name = "end_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType endNodeType;

    @Column(name = "fuel_pump_id")
    private Long fuelPumpId;

    @Column(name = "detour_meters")
    private Long detourMeters;

    @Column(name = "start_end_node_hash")
    private String startEndNodeHash;

    @Column(nullable = false, name = "created_timestamp")
    protected DateTime createdTimestamp;

    /**
     * Excluded from Hibernate optimistic locking, so a change to this column alone does not bump
     * the entity's version.
     */
    @Column(nullable = false, name = "last_updated_timestamp")
    @OptimisticLock(excluded = true)
    protected DateTime lastUpdatedTimestamp;

    @PrePersist
    protected void onCreate() {
        // The chained assignment gives both timestamps the same instant on first save.
        lastUpdatedTimestamp = createdTimestamp = DateTime.now();
        updateHash();
    }

    @PreUpdate
    protected void onUpdate() {
        lastUpdatedTimestamp = DateTime.now();
        updateHash();
    }

    /**
     * Copies node type and id from each IPrimeNode and takes the pump id from the FuelPump's node
     * id; detourMeters stays null.
     */
    public FuelPumpInterNode(IPrimeNode start, IPrimeNode end, FuelPump fp) {
        this.startNodeType = start.getNodeType();
        this.startNodeId = start.getNodeId();
        this.endNodeType = end.getNodeType();
        this.endNodeId = end.getNodeId();
        this.fuelPumpId = fp.getNodeId();

        updateHash();
    }

    public FuelPumpInterNode(IPrimeNode start, IPrimeNode end, Long fuelPumpId) {
        this.startNodeType = start.getNodeType();
        this.startNodeId = start.getNodeId();
        this.endNodeType = end.getNodeType();
        this.endNodeId = end.getNodeId();
        this.fuelPumpId = fuelPumpId;

        updateHash();
    }

    public FuelPumpInterNode(NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId, Long fuelPumpId, Long detourMeters) {
        this.startNodeType = startNodeType;
        this.startNodeId = startNodeId;
        this.endNodeType = endNodeType;
        this.endNodeId = endNodeId;
        this.fuelPumpId = fuelPumpId;
        this.detourMeters = detourMeters;

        updateHash();
    }

    /**
     * Leaves both hashes as they were when any start or end field is null, and leaves the key
     * unchanged when only fuelPumpId is null. Setters do not call this, so after a node field
     * changes the hashes stay stale until it is called or the entity is flushed.
     */
    public void updateHash() {
        if (this.startNodeId == null || this.startNodeType == null
                || this.endNodeId == null || this.endNodeType == null) {
            return;
        }

        this.startEndNodeHash = getStartEndNodeHash(this.startNodeType, this.startNodeId, this.endNodeType, this.endNodeId);

        if (this.fuelPumpId != null) {
            // With start node type S, id 12, pump 7, end node type E, id 40, this gives
            // S:12-FUEL_PUMP:7-E:40; %d prints the Long values in decimal.
            this.startFuelEndNodeHash = String.format("%s:%d-FUEL_PUMP:%d-%s:%d", this.startNodeType, this.startNodeId, this.fuelPumpId, this.endNodeType, this.endNodeId);
        }
    }

    /**
     * Plain concatenation, so null arguments appear as the text null rather than failing; with
     * start S:12 and end E:40 it returns S:12-E:40.
     */
    public static String getStartEndNodeHash(NodeType startNodeType, Long startNodeId,
            NodeType endNodeType, Long endNodeId) {
        return startNodeType + ":" + startNodeId + "-" + endNodeType + ":" + endNodeId;
    }

    @Override
    public String toString() {
        return this.startEndNodeHash + " fp=" + this.fuelPumpId + " detour=" + this.detourMeters;
    }

    public String getStartFuelEndNodeHash() {
        return this.startFuelEndNodeHash;
    }

    public Long getStartNodeId() {
        return this.startNodeId;
    }

    public NodeType getStartNodeType() {
        return this.startNodeType;
    }

    public Long getEndNodeId() {
        return this.endNodeId;
    }

    public NodeType getEndNodeType() {
        return this.endNodeType;
    }

    public Long getFuelPumpId() {
        return this.fuelPumpId;
    }

    public Long getDetourMeters() {
        return this.detourMeters;
    }

    public String getStartEndNodeHash() {
        return this.startEndNodeHash;
    }

    public DateTime getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    public DateTime getLastUpdatedTimestamp() {
        return this.lastUpdatedTimestamp;
    }

    public void setStartFuelEndNodeHash(String startFuelEndNodeHash) {
        this.startFuelEndNodeHash = startFuelEndNodeHash;
    }

    public void setStartNodeId(Long startNodeId) {
        this.startNodeId = startNodeId;
    }

    public void setStartNodeType(NodeType startNodeType) {
        this.startNodeType = startNodeType;
    }

    public void setEndNodeId(Long endNodeId) {
        this.endNodeId = endNodeId;
    }

    public void setEndNodeType(NodeType endNodeType) {
        this.endNodeType = endNodeType;
    }

    public void setFuelPumpId(Long fuelPumpId) {
        this.fuelPumpId = fuelPumpId;
    }

    public void setDetourMeters(Long detourMeters) {
        this.detourMeters = detourMeters;
    }

    public void setStartEndNodeHash(String startEndNodeHash) {
        this.startEndNodeHash = startEndNodeHash;
    }

    public FuelPumpInterNode() {
    }

    public void setCreatedTimestamp(DateTime createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setLastUpdatedTimestamp(DateTime lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }
}
