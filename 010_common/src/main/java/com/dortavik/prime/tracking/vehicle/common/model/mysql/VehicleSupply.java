/*
 * Maps a row of vehicle_supply: a vehicle number with its type, a zone, a node, a client code and
 * the time the vehicle becomes available. Instances come from the all-arguments constructor, from
 * the no-argument one that JPA uses, or from the fluent builder, which collects values and passes
 * them to that constructor in one call. VehicleSupplyRepository reads and counts these rows by
 * availabilityTimestamp, zone and vehicle type.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "vehicle_supply")
public class VehicleSupply extends AbstractEntity {

    /**
     * The database assigns the id on insert, and it is null on objects built without one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    /**
     * The column holds the enum constant's name, so renaming a VehicleType constant stops existing
     * rows from mapping back to it.
     */
    @Column(name = "vehicle_type")
    @Enumerated(EnumType.STRING)
    private VehicleType vehicleType;

    @Column(name = "zone_id")
    private Long zoneId;

    /**
     * The repository compares this value with less-than and between; in SQL a null here never
     * satisfies either comparison, so rows without a time are never counted, and the find query
     * also excludes them explicitly.
     */
    @Column(name = "availability_timestamp")
    private DateTime availabilityTimestamp;

    /**
     * This column also holds the constant's name, so the same renaming rule applies to NodeType.
     */
    @Column(name = "node_type")
    @Enumerated(EnumType.STRING)
    private NodeType nodeType;

    @Column(name = "node_id")
    private Long nodeId;

    @Column(name = "client_code")
    private String clientCode;

    /**
     * Starts a fresh builder, and every field left unset reaches the constructor as null.
     */
    public static VehicleSupply.VehicleSupplyBuilder builder() {
        return new VehicleSupply.VehicleSupplyBuilder();
    }

    public Long getId() {
        return this.id;
    }

    public String getVehicleNumber() {
        return this.vehicleNumber;
    }

    public VehicleType getVehicleType() {
        return this.vehicleType;
    }

    public Long getZoneId() {
        return this.zoneId;
    }

    public DateTime getAvailabilityTimestamp() {
        return this.availabilityTimestamp;
    }

    public NodeType getNodeType() {
        return this.nodeType;
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public String getClientCode() {
        return this.clientCode;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public void setAvailabilityTimestamp(DateTime availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    @ConstructorProperties({"id", "vehicleNumber", "vehicleType", "zoneId", "availabilityTimestamp", "nodeType", "nodeId", "clientCode"})
    public VehicleSupply(Long id, String vehicleNumber, VehicleType vehicleType, Long zoneId, DateTime availabilityTimestamp, NodeType nodeType, Long nodeId, String clientCode) {
        this.id = id;
        this.vehicleNumber = vehicleNumber;
        this.vehicleType = vehicleType;
        this.zoneId = zoneId;
        this.availabilityTimestamp = availabilityTimestamp;
        this.nodeType = nodeType;
        this.nodeId = nodeId;
        this.clientCode = clientCode;
    }

    /**
     * JPA needs this constructor to create the entity when loading a row.
     */
    public VehicleSupply() {
    }

    /**
     * Each setter overwrites the stored value and returns the same builder, so calling a setter
     * twice keeps only the last value.
     */
    public static class VehicleSupplyBuilder {
        private Long id;
        private String vehicleNumber;
        private VehicleType vehicleType;
        private Long zoneId;
        private DateTime availabilityTimestamp;
        private NodeType nodeType;
        private Long nodeId;
        private String clientCode;

        /**
         * This constructor is package-private, so code outside this package gets a builder through
         * VehicleSupply.builder().
         */
        VehicleSupplyBuilder() {
        }

        public VehicleSupply.VehicleSupplyBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder vehicleNumber(String vehicleNumber) {
            this.vehicleNumber = vehicleNumber;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder vehicleType(VehicleType vehicleType) {
            this.vehicleType = vehicleType;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder zoneId(Long zoneId) {
            this.zoneId = zoneId;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder availabilityTimestamp(DateTime availabilityTimestamp) {
            this.availabilityTimestamp = availabilityTimestamp;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder nodeType(NodeType nodeType) {
            this.nodeType = nodeType;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder nodeId(Long nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public VehicleSupply.VehicleSupplyBuilder clientCode(String clientCode) {
            this.clientCode = clientCode;
            return this;
        }

        /**
         * Each call creates a new VehicleSupply from the current values, so one builder can
         * produce several objects that share the same field references.
         */
        public VehicleSupply build() {
            return new VehicleSupply(this.id, this.vehicleNumber, this.vehicleType, this.zoneId, this.availabilityTimestamp, this.nodeType, this.nodeId, this.clientCode);
        }

        /**
         * Prints every builder field by name; a field added to the builder appears here only if it
         * is also added to this string.
         */
        @Override
        public String toString() {
            return "VehicleSupply.VehicleSupplyBuilder(id=" + this.id + ", vehicleNumber=" + this.vehicleNumber + ", vehicleType=" + this.vehicleType + ", zoneId=" + this.zoneId + ", availabilityTimestamp=" + this.availabilityTimestamp + ", nodeType=" + this.nodeType + ", nodeId=" + this.nodeId + ", clientCode=" + this.clientCode + ")";
        }
    }
}
