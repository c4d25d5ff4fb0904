/*
 * Holds one fueling record per row of the fuel_node_tracking_revised table. Each record joins a
 * fuel recommendation (quantities, source, time, pump and location) with the quantities and times
 * reported by the fuel sensor and by the pilot for the same vehicle journey. Hibernate maps each
 * field to its named column, and Envers keeps a revision history of the entity's changes. Lombok
 * generates the accessors, builder and constructors, and a hand-written copy constructor clones a
 * record into a fresh, unsaved instance.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelRecommendationSource;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelingStatus;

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

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

/**
 * Envers keeps an audit table that mirrors the audited columns here, so adding or renaming a field
 * also changes that audit schema.
 */
@Entity
@Table(name = "fuel_node_tracking_revised")
@Audited
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
public class FuelNodeTrackingRevised extends AbstractEntity {

  /**
   * The database's auto-increment assigns this value on insert, so it stays null on a new instance
   * until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "fuel_pump_id")
  private Long fuelPumpId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * The column stores the enum constant's name rather than its ordinal, as do the other two enum
   * columns. Reordering the constants is harmless, but renaming one breaks loading of rows that
   * hold the old name.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vnt_id")
  private Long vntId;

  @Column(name = "recommended_qty")
  private Double recommendedQty;

  @Column(name = "recommended_bio_diesel_qty")
  private Double recommendedBioDieselQty;

  @Column(name = "recommended_soltron_qty")
  private Integer recommendedSoltronQty;

  @Column(name = "recommendation_source")
  @Enumerated(EnumType.STRING)
  private FuelRecommendationSource fuelRecommendationSource;

  @Column(name = "recommended_timestamp")
  private DateTime recommendedTimestamp;

  /**
   * The false default comes only from field initialization, so it applies to the no-args and copy
   * constructors. The builder and the all-args constructor store whatever value is passed,
   * including null.
   */
  @Column(name = "is_full_tank_required")
  private Boolean isFullTankRequired = false;

  @Column(name = "fuel_desk_fueling_id")
  private String fuelDeskFuelingId;

  @Column(name = "location_description")
  private String locationDescription;

  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "longitude")
  private Double longitude;

  @Column(name = "sensor_start_qty")
  private Double sensorStartQty;

  @Column(name = "sensor_end_qty")
  private Double sensorEndQty;

  @Column(name = "sensor_detected_qty")
  private Double sensorDetectedQty;

  @Column(name = "sensor_start_timestamp")
  private DateTime sensorStartTimestamp;

  @Column(name = "sensor_end_timestamp")
  private DateTime sensorEndTimestamp;

  @Column(name = "pilot_fuel_detected_qty")
  private Double pilotFuelDetectedQty;

  @Column(name = "pilot_soltron_detected_qty")
  private Integer pilotSoltronDetectedQty;

  @Column(name = "pilot_detected_timestamp")
  private DateTime pilotDetectedTimestamp;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "fueling_status")
  @Enumerated(EnumType.STRING)
  private FuelingStatus fuelingStatus;

  @Column(name = "low_fuel_alert_confirmed_by")
  private String lowFuelAlertConfirmedBy;

  @Column(name = "initial_fuel_qty")
  private Double initialFuelQty;

  @Column(name = "actual_initial_fuel_qty")
  private Double actualInitialFuelQty;

  @Column(name = "fuel_algo_meta_info_id")
  private Long fuelAlgoMetaInfoId;

  /**
   * Defaults to true in the same way. The copy constructor does not copy this field, so a copy
   * always starts as true whatever the source holds.
   */
  @Column(name = "is_fuel_sensor_working")
  private Boolean isFuelSensorWorking = true;

  // Copies the tracking data of another record; the id is left unset.
  public FuelNodeTrackingRevised(FuelNodeTrackingRevised fuelNodeTrackingRevised) {
    // A null argument fails here with a NullPointerException before any field is set. Values are
    // copied by reference, and the Joda DateTime fields are immutable, so sharing them does not
    // link the two records.
    this.fuelPumpId = fuelNodeTrackingRevised.getFuelPumpId();
    this.vehicleNumber = fuelNodeTrackingRevised.getVehicleNumber();
    this.journeyType = fuelNodeTrackingRevised.getJourneyType();
    this.journeyId = fuelNodeTrackingRevised.getJourneyId();
    this.vntId = fuelNodeTrackingRevised.getVntId();
    this.recommendedQty = fuelNodeTrackingRevised.getRecommendedQty();
    this.recommendedBioDieselQty = fuelNodeTrackingRevised.getRecommendedBioDieselQty();
    this.recommendedSoltronQty = fuelNodeTrackingRevised.getRecommendedSoltronQty();
    this.fuelRecommendationSource = fuelNodeTrackingRevised.getFuelRecommendationSource();
    this.recommendedTimestamp = fuelNodeTrackingRevised.getRecommendedTimestamp();
    this.isFullTankRequired = fuelNodeTrackingRevised.getIsFullTankRequired();
    this.fuelDeskFuelingId = fuelNodeTrackingRevised.getFuelDeskFuelingId();
    this.locationDescription = fuelNodeTrackingRevised.getLocationDescription();
    this.latitude = fuelNodeTrackingRevised.getLatitude();
    this.longitude = fuelNodeTrackingRevised.getLongitude();
    this.sensorStartQty = fuelNodeTrackingRevised.getSensorStartQty();
    this.sensorEndQty = fuelNodeTrackingRevised.getSensorEndQty();
    this.sensorDetectedQty = fuelNodeTrackingRevised.getSensorDetectedQty();
    this.sensorStartTimestamp = fuelNodeTrackingRevised.getSensorStartTimestamp();
    this.sensorEndTimestamp = fuelNodeTrackingRevised.getSensorEndTimestamp();
    this.pilotFuelDetectedQty = fuelNodeTrackingRevised.getPilotFuelDetectedQty();
    this.pilotSoltronDetectedQty = fuelNodeTrackingRevised.getPilotSoltronDetectedQty();
    this.pilotDetectedTimestamp = fuelNodeTrackingRevised.getPilotDetectedTimestamp();
    this.pilotId = fuelNodeTrackingRevised.getPilotId();
    this.fuelingStatus = fuelNodeTrackingRevised.getFuelingStatus();
    this.initialFuelQty = fuelNodeTrackingRevised.getInitialFuelQty();
    this.actualInitialFuelQty = fuelNodeTrackingRevised.getActualInitialFuelQty();
    // lowFuelAlertConfirmedBy is not copied and stays null in the copy. Having no id, the copy is
    // inserted as a new row when persisted rather than updating the source row.
    this.fuelAlgoMetaInfoId = fuelNodeTrackingRevised.getFuelAlgoMetaInfoId();
  }

}
