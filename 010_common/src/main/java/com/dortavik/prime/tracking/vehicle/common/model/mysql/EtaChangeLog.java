/*
 * Maps one row of the eta_change_log table: a vehicle-node-tracking id, a node given by id and
 * type, a vehicle number, and the ETA, ETD, actual-in and creation timestamps as Joda DateTime
 * values. It has only accessors and a toString and no lifecycle callbacks, so every value,
 * creationTimestamp included, is whatever the caller sets. The class carries @Deprecated, so the
 * compiler warns wherever it is used.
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

import org.joda.time.DateTime;

/**
 * Represents the change in vehicle eta
 *
 */
@Deprecated
@Entity
@Table(name = "eta_change_log")
public class EtaChangeLog {

    /**
     * IDENTITY means the database assigns the id on insert; Hibernate runs the INSERT at persist
     * time to learn it, and the field is null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * No column in this class has nullable = false, so any field may be written as null.
     */
    @Column(name = "vehicle_node_tracking_id")
    private Long vehicleNodeTrackingId;

    @Column(name = "node_id")
    private Long nodeId;

    /**
     * Saved as the NodeType constant's name rather than its ordinal, so reordering constants does
     * not change what stored rows mean.
     */
    @Column(name = "node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nodeType;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "eta")
    private DateTime eta;

    @Column(name = "etd")
    private DateTime etd;

    @Column(name = "actual_in_timestamp")
    private DateTime actualInTimestamp;

    @Column(name = "creation_timestamp")
    private DateTime creationTimestamp;

    public Long getId() {
        return id;
    }

    public Long getVehicleNodeTrackingId() {
        return vehicleNodeTrackingId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public DateTime getEta() {
        return eta;
    }

    public DateTime getEtd() {
        return etd;
    }

    public DateTime getActualInTimestamp() {
        return actualInTimestamp;
    }

    public DateTime getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVehicleNodeTrackingId(Long vehicleNodeTrackingId) {
        this.vehicleNodeTrackingId = vehicleNodeTrackingId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setEta(DateTime eta) {
        this.eta = eta;
    }

    public void setEtd(DateTime etd) {
        this.etd = etd;
    }

    public void setActualInTimestamp(DateTime actualInTimestamp) {
        this.actualInTimestamp = actualInTimestamp;
    }

    public void setCreationTimestamp(DateTime creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Reads every field through its getter; null fields print as the text null.
     */
    @Override
    public String toString() {
        return "EtaChangeLog(id=" + this.getId() + ", vehicleNodeTrackingId=" + this.getVehicleNodeTrackingId() + ", nodeId=" + this.getNodeId() + ", nodeType=" + this.getNodeType() + ", vehicleNumber=" + this.getVehicleNumber() + ", eta=" + this.getEta() + ", etd=" + this.getEtd() + ", actualInTimestamp=" + this.getActualInTimestamp() + ", creationTimestamp=" + this.getCreationTimestamp() + ")";
    }
}
