/*
 * Maps one row of the pilot_payout_asset_handover_debit table, tying a pilot and payout period to
 * a vehicle asset's name, type and cost, the handover record it came from, and the time that
 * handover failed. Lombok generates the accessors, toString, both constructors and a builder, and
 * the persistence base behaviour comes from AbstractEntity.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetType;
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
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Table(name = "pilot_payout_asset_handover_debit")
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Builder
@Deprecated
public class PilotPayoutAssetHandoverDebits extends AbstractEntity{

    /**
     * Fixed serialization version; keep it unchanged so that instances serialized earlier can
     * still be read after fields change.
     */
    private static final long serialVersionUID = 1654060144748L;

    /**
     * With the identity strategy the database assigns the key on insert, so id stays null until
     * the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "period_id")
    private Long periodId;

    @Column(name = "asset_name")
    private String vehicleAssetName;

    /**
     * Stored as the constant's name, so renaming a VehicleAssetType constant makes existing rows
     * unreadable.
     */
    @Column(name = "asset_type")
    @Enumerated(EnumType.STRING)
    private VehicleAssetType vehicleAssetType;

    @Column(name = "asset_cost")
    private Integer vehicleAssetCost;

    @Column(name = "asset_handover_id")
    private Long vehicleAssetHandoverId;

    @Column(name = "handover_failure_timestamp")
    private DateTime handoverFailureTimestamp;

    @Column(name = "remarks")
    private String remarks;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "vehicle_node_tracking_id")
    private Long vntId;

}
