/*
 * Maps one row of the emergency_advance table to a JPA entity made of plain fields with getters
 * and setters, with no logic of its own. It ties pilots by id, the vehicle number of the receiving
 * pilot, a cash amount and a tracking status to a source cash-tracking row and a source
 * vehicle-node-tracking row, and optionally to destination counterparts. Every column marked
 * nullable = false must be filled before insert or the database rejects the row; only the two
 * destination ids and the two flags may be left null.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Represents an emergency cash advance given to a pilot.
 *
 */
@Entity
@Table(name = "emergency_advance")
public class EmergencyAdvance extends AbstractEntity {
    /**
     * Generated with the AUTO strategy, so the persistence provider chooses how ids are produced;
     * on a new object it stays null until the provider assigns it on persist or flush.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Two separate pilot ids are kept: the pilot the advance was given to and the pilot it was
     * given for. Both are required, and nothing in this class compares them.
     */
    @Column(name = "advance_given_to_pilot_id", nullable = false)
    private Long advanceGivenToPilotId;

    @Column(name = "advance_given_for_pilot_id", nullable = false)
    private Long advanceGivenForPilotId;

    @Column(name = "advance_receiving_pilot_vehicle_number", nullable = false)
    private String advanceReceivingPilotVehicleNumber;

    /**
     * Held as a Double, so any arithmetic on amounts follows binary floating-point rounding.
     */
    @Column(name = "cash_amount", nullable = false)
    private Double cashAmount;

    /**
     * Stored as the enum constant's name, so renaming a CashTrackingStatus constant leaves
     * existing rows that the mapping can no longer read, while reordering constants does no harm.
     */
    @Column(name = "advance_tracking_status", nullable = false)
    @Enumerated(EnumType.STRING)
    private CashTrackingStatus advanceTrackingStatus;

    @Column(name = "source_cash_tracking_id", nullable = false)
    private Long sourceCashTrackingId;

    @Column(name = "source_vehicle_node_tracking_id", nullable = false)
    private Long sourceVehicleNodeTrackingId;

    /**
     * The destination ids carry no nullable constraint, so a row can be written while they are
     * still unknown and filled by a later update.
     */
    @Column(name = "destination_vehicle_node_tracking_id")
    private Long destinationVehicleNodeTrackingId;

    @Column(name = "destination_cash_tracking_id")
    private Long destinationCashTrackingId;

    @Column(name = "remarks", nullable = false)
    private String remarks;

    /**
     * Boxed Boolean on a nullable column, so the getter can return null; auto-unboxing that null,
     * for example in an if condition, throws NullPointerException.
     */
    @Column(name = "marked_for_manual_reconciliation")
    private Boolean isMarkedForManualReconciliation;

    @Column(name = "is_cashless_duty")
    private Boolean isCashlessDuty;

    public Long getId() {
        return id;
    }

    public Long getAdvanceGivenToPilotId() {
        return advanceGivenToPilotId;
    }

    public Long getAdvanceGivenForPilotId() {
        return advanceGivenForPilotId;
    }

    public String getAdvanceReceivingPilotVehicleNumber() {
        return advanceReceivingPilotVehicleNumber;
    }

    public Double getCashAmount() {
        return cashAmount;
    }

    public CashTrackingStatus getAdvanceTrackingStatus() {
        return advanceTrackingStatus;
    }

    public Long getSourceCashTrackingId() {
        return sourceCashTrackingId;
    }

    public Long getSourceVehicleNodeTrackingId() {
        return sourceVehicleNodeTrackingId;
    }

    public Long getDestinationVehicleNodeTrackingId() {
        return destinationVehicleNodeTrackingId;
    }

    public Long getDestinationCashTrackingId() {
        return destinationCashTrackingId;
    }

    public String getRemarks() {
        return remarks;
    }

    public Boolean getIsMarkedForManualReconciliation() {
        return isMarkedForManualReconciliation;
    }

    public Boolean getIsCashlessDuty() {
        return isCashlessDuty;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAdvanceGivenToPilotId(Long advanceGivenToPilotId) {
        this.advanceGivenToPilotId = advanceGivenToPilotId;
    }

    public void setAdvanceGivenForPilotId(Long advanceGivenForPilotId) {
        this.advanceGivenForPilotId = advanceGivenForPilotId;
    }

    public void setAdvanceReceivingPilotVehicleNumber(String advanceReceivingPilotVehicleNumber) {
        this.advanceReceivingPilotVehicleNumber = advanceReceivingPilotVehicleNumber;
    }

    public void setCashAmount(Double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public void setAdvanceTrackingStatus(CashTrackingStatus advanceTrackingStatus) {
        this.advanceTrackingStatus = advanceTrackingStatus;
    }

    public void setSourceCashTrackingId(Long sourceCashTrackingId) {
        this.sourceCashTrackingId = sourceCashTrackingId;
    }

    public void setSourceVehicleNodeTrackingId(Long sourceVehicleNodeTrackingId) {
        this.sourceVehicleNodeTrackingId = sourceVehicleNodeTrackingId;
    }

    public void setDestinationVehicleNodeTrackingId(Long destinationVehicleNodeTrackingId) {
        this.destinationVehicleNodeTrackingId = destinationVehicleNodeTrackingId;
    }

    public void setDestinationCashTrackingId(Long destinationCashTrackingId) {
        this.destinationCashTrackingId = destinationCashTrackingId;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setIsMarkedForManualReconciliation(Boolean isMarkedForManualReconciliation) {
        this.isMarkedForManualReconciliation = isMarkedForManualReconciliation;
    }

    public void setIsCashlessDuty(Boolean isCashlessDuty) {
        this.isCashlessDuty = isCashlessDuty;
    }
}
