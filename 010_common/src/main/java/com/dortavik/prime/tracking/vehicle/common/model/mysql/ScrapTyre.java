/*
 * JPA entity for one row of the scrap_tyre table, recording a tyre (and optionally its rim)
 * handled during a vehicle's stop, with the journey, trip, ticket and asset it belongs to.
 * Instances come from the builder, the all-args or no-args constructors, or the copy constructor,
 * which clones a row's content so it can be saved as a new row.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.dto.tyreinfo.PseAction;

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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * The all-args constructor behind the builder takes fields in declaration order, starting with the
 * two timestamps and then id, so reordering fields changes its signature.
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@Builder
@Entity
@Table(name = "scrap_tyre")
public class ScrapTyre extends AbstractEntity {

    /**
     * Copies every mapped field except id, so persisting the copy inserts a new row with its own
     * generated key. Sharing the DateTime references is fine because Joda DateTime is immutable. A
     * null argument throws NullPointerException on the first getter.
     */
    public ScrapTyre(ScrapTyre scrapTyre) {
        this.setJourneyId(scrapTyre.getJourneyId());
        this.setTripCode(scrapTyre.getTripCode());
        this.setVehicleNodeTrackingId(scrapTyre.getVehicleNodeTrackingId());
        this.setPitStopCode(scrapTyre.getPitStopCode());
        this.setAssetId(scrapTyre.getAssetId());
        this.setTicketId(scrapTyre.getTicketId());
        this.setSerialNumber(scrapTyre.getSerialNumber());
        this.setVehicleNumber(scrapTyre.getVehicleNumber());
        this.setIsRimIncluded(scrapTyre.getIsRimIncluded());
        this.setPseTyreAction(scrapTyre.getPseTyreAction());
        this.setPseRimAction(scrapTyre.getPseRimAction());
        this.setModifiedSerialNumber(scrapTyre.getModifiedSerialNumber());
        this.setVehicleInTimestamp(scrapTyre.getVehicleInTimestamp());
        this.setVehicleOutTimestamp(scrapTyre.getVehicleOutTimestamp());
        this.setGeneratorTicketId(scrapTyre.getGeneratorTicketId());
    }

    @Column(name = "vehicle_in_timestamp")
    @Getter
    @Setter
    protected DateTime vehicleInTimestamp;

    @Column(name = "vehicle_out_timestamp")
    @Getter
    @Setter
    protected DateTime vehicleOutTimestamp;

    /**
     * Equality and hashCode use only this key, so two saved rows match only when their ids do. Two
     * unsaved copies, both with a null id, compare equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    @Getter
    @Setter
    private Long id;

    @Column(name = "journey_id")
    @Getter
    @Setter
    private Long journeyId;

    @Column(name = "trip_code")
    @Getter
    @Setter
    private String tripCode;

    @Column(name = "vehicle_node_tracking_id")
    @Getter
    @Setter
    private Long vehicleNodeTrackingId;

    @Column(name = "pit_stop_code")
    @Getter
    @Setter
    private String pitStopCode;

    @Column(name = "asset_id")
    @Getter
    @Setter
    private Long assetId;

    @Column(name = "ticket_id")
    @Getter
    @Setter
    private Long ticketId;

    @Column(name = "vehicle_number")
    @Getter
    @Setter
    private String vehicleNumber;

    @Column(name = "serial_number")
    @Getter
    @Setter
    private String serialNumber;

    @Column(name = "is_rim_included")
    @Getter
    @Setter
    private Boolean isRimIncluded;

    /**
     * Stored as the enum constant's name, so renaming a PseAction constant leaves existing rows
     * unreadable. The same holds for pseRimAction.
     */
    @Column(name = "pse_tyre_action")
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private PseAction pseTyreAction;

    @Column(name = "pse_rim_action")
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private PseAction pseRimAction;

    @Column(name = "modified_serial_number")
    @Getter
    @Setter
    private String modifiedSerialNumber;

    @Column(name = "generator_ticket_id")
    @Getter
    @Setter
    private Long generatorTicketId;
}
