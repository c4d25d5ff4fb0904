/*
 * JPA entity for the fuel_node_tracking table, with revisions recorded by Hibernate Envers. Each
 * row holds a fuel recommendation for a vehicle on a journey, two parallel sets of fuel-sensor
 * readings, the quantities the pilot reported, and a fueling status. Instances are made by the
 * all-arguments builder constructor, by the partial copy constructor for a fresh row, or by JPA
 * through the no-args constructor. On each load a snapshot of the loaded values is kept in the
 * non-persisted previousFnt field, so callers can compare the loaded values with the current ones.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelRecommendationSource;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelingStatus;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

/**
 * Lombok adds getters and setters for every field and a toString that includes previousFnt. This
 * does not recurse without end, because the snapshot's own previousFnt is always left null. The
 * no-args constructor is the one JPA uses, and it is the only path where the field defaults below
 * apply.
 */
@Entity
@Table(name = "fuel_node_tracking")
@Audited
@Getter
@Setter
@ToString
@NoArgsConstructor
public class FuelNodeTracking extends AbstractEntity {

  /**
   * The database assigns the id on insert, so it is null until the entity is first persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "fuel_pump_id")
  private Long fuelPumpId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * The enum is stored by constant name, so renaming a JourneyType constant breaks the reading of
   * existing rows.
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

  /**
   * The Soltron quantity is a whole-number Integer, while the fuel quantities above are Doubles.
   */
  @Column(name = "recommended_soltron_qty")
  private Integer recommendedSoltronQty;

  @Column(name = "is_air_topup_recommended")
  private Boolean isAirTopupRecommended;

  @Column(name = "recommendation_source")
  @Enumerated(EnumType.STRING)
  private FuelRecommendationSource fuelRecommendationSource;

  @Column(name = "recommended_timestamp")
  private DateTime recommendedTimestamp;

  /**
   * This default of false holds only for the no-args path. The builder constructor assigns its
   * parameter directly, so a builder call that never sets isFullTankRequired leaves it null.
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

  /**
   * These *New fields mirror the sensor fields above as a second set of readings. The copy
   * constructor does not carry them over.
   */
  @Column(name = "sensor_start_qty_new")
  private Double sensorStartQtyNew;

  @Column(name = "sensor_end_qty_new")
  private Double sensorEndQtyNew;

  @Column(name = "sensor_detected_qty_new")
  private Double sensorDetectedQtyNew;

  @Column(name = "sensor_start_timestamp_new")
  private DateTime sensorStartTimestampNew;

  @Column(name = "sensor_end_timestamp_new")
  private DateTime sensorEndTimestampNew;

  /**
   * These pilot-reported values sit beside the sensor values, so both sources can be stored for
   * the same fueling.
   */
  @Column(name = "pilot_fuel_detected_qty")
  private Double pilotFuelDetectedQty;

  @Column(name = "pilot_soltron_detected_qty")
  private Integer pilotSoltronDetectedQty;

  @Column(name = "pilot_detected_air_topup")
  private Boolean pilotDetectedAirTopup;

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
   * As with isFullTankRequired, the true default is replaced by null when the builder omits this
   * field.
   */
  @Column(name = "is_fuel_sensor_working")
  private Boolean isFuelSensorWorking = true;

  /**
   * This returns the same value as getRecommendedQty. There is no matching setter, so
   * BeanUtils.copyProperties skips it as a property.
   */
  public Double getRequiredFuelQuantity() {
    return recommendedQty;
  }

  /**
   * This returns the same value as getRecommendedSoltronQty and likewise has no setter.
   */
  public Integer getRequiredSoltronQuantity() {
    return recommendedSoltronQty;
  }

  @Transient
  private FuelNodeTracking previousFnt;

  @Builder
  @ConstructorProperties({"id", "fuelPumpId", "vehicleNumber", "journeyType", "journeyId", "vntId",
      "recommendedQty", "recommendedBioDieselQty", "recommendedSoltronQty", "isAirTopupRecommended",
      "fuelRecommendationSource", "recommendedTimestamp", "isFullTankRequired", "fuelDeskFuelingId",
      "locationDescription", "latitude", "longitude", "sensorStartQty", "sensorEndQty",
      "sensorDetectedQty", "sensorStartTimestamp", "sensorEndTimestamp", "sensorStartQtyNew",
      "sensorEndQtyNew", "sensorDetectedQtyNew", "sensorStartTimestampNew", "sensorEndTimestampNew",
      "pilotFuelDetectedQty", "pilotSoltronDetectedQty", "pilotDetectedAirTopup",
      "pilotDetectedTimestamp", "pilotId", "fuelingStatus", "lowFuelAlertConfirmedBy",
      "initialFuelQty", "actualInitialFuelQty", "fuelAlgoMetaInfoId", "isFuelSensorWorking",
      "previousFnt"})
  public FuelNodeTracking(Long id, Long fuelPumpId, String vehicleNumber,
      JourneyType journeyType, Long journeyId, Long vntId, Double recommendedQty,
      Double recommendedBioDieselQty, Integer recommendedSoltronQty, Boolean isAirTopupRecommended,
      FuelRecommendationSource fuelRecommendationSource, DateTime recommendedTimestamp,
      Boolean isFullTankRequired,
      String fuelDeskFuelingId, String locationDescription, Double latitude, Double longitude,
      Double sensorStartQty, Double sensorEndQty, Double sensorDetectedQty,
      DateTime sensorStartTimestamp,
      DateTime sensorEndTimestamp, Double sensorStartQtyNew, Double sensorEndQtyNew,
      Double sensorDetectedQtyNew, DateTime sensorStartTimestampNew, DateTime sensorEndTimestampNew,
      Double pilotFuelDetectedQty, Integer pilotSoltronDetectedQty, Boolean pilotDetectedAirTopup,
      DateTime pilotDetectedTimestamp, Long pilotId, FuelingStatus fuelingStatus,
      String lowFuelAlertConfirmedBy, Double initialFuelQty, Double actualInitialFuelQty,
      Long fuelAlgoMetaInfoId,
      Boolean isFuelSensorWorking, FuelNodeTracking previousFnt) {
    this.id = id;
    this.fuelPumpId = fuelPumpId;
    this.vehicleNumber = vehicleNumber;
    this.journeyType = journeyType;
    this.journeyId = journeyId;
    this.vntId = vntId;
    this.recommendedQty = recommendedQty;
    this.recommendedBioDieselQty = recommendedBioDieselQty;
    this.recommendedSoltronQty = recommendedSoltronQty;
    this.isAirTopupRecommended = isAirTopupRecommended;
    this.fuelRecommendationSource = fuelRecommendationSource;
    this.recommendedTimestamp = recommendedTimestamp;
    // A null argument here, and at isFuelSensorWorking, overrides the field initializer, because
    // initializers run before the constructor body.
    this.isFullTankRequired = isFullTankRequired;
    this.fuelDeskFuelingId = fuelDeskFuelingId;
    this.locationDescription = locationDescription;
    this.latitude = latitude;
    this.longitude = longitude;
    this.sensorStartQty = sensorStartQty;
    this.sensorEndQty = sensorEndQty;
    this.sensorDetectedQty = sensorDetectedQty;
    this.sensorStartTimestamp = sensorStartTimestamp;
    this.sensorEndTimestamp = sensorEndTimestamp;
    this.sensorStartQtyNew = sensorStartQtyNew;
    this.sensorEndQtyNew = sensorEndQtyNew;
    this.sensorDetectedQtyNew = sensorDetectedQtyNew;
    this.sensorStartTimestampNew = sensorStartTimestampNew;
    this.sensorEndTimestampNew = sensorEndTimestampNew;
    this.pilotFuelDetectedQty = pilotFuelDetectedQty;
    this.pilotSoltronDetectedQty = pilotSoltronDetectedQty;
    this.pilotDetectedAirTopup = pilotDetectedAirTopup;
    this.pilotDetectedTimestamp = pilotDetectedTimestamp;
    this.pilotId = pilotId;
    this.fuelingStatus = fuelingStatus;
    this.lowFuelAlertConfirmedBy = lowFuelAlertConfirmedBy;
    this.initialFuelQty = initialFuelQty;
    this.actualInitialFuelQty = actualInitialFuelQty;
    this.fuelAlgoMetaInfoId = fuelAlgoMetaInfoId;
    this.isFuelSensorWorking = isFuelSensorWorking;
    this.previousFnt = previousFnt;
  }

  /**
   * Copies only a subset of fields. id stays null, so saving the copy inserts a new row.
   * The *New sensor fields, pilotDetectedAirTopup,
   * lowFuelAlertConfirmedBy and previousFnt stay null. isFuelSensorWorking keeps its default of
   * true.
   */
  public FuelNodeTracking(final FuelNodeTracking fuelNodeTracking) {
    // Every field is copied by reference, and all of them are wrapper, String, enum or Joda
    // DateTime values. Since none of these can be changed in place, the copy and the source share
    // no mutable state. A null argument throws NullPointerException on this first access.
    this.fuelPumpId = fuelNodeTracking.fuelPumpId;
    this.vehicleNumber = fuelNodeTracking.vehicleNumber;
    this.journeyType = fuelNodeTracking.journeyType;
    this.journeyId = fuelNodeTracking.journeyId;
    this.vntId = fuelNodeTracking.vntId;
    this.recommendedQty = fuelNodeTracking.recommendedQty;
    this.recommendedBioDieselQty = fuelNodeTracking.recommendedBioDieselQty;
    this.recommendedSoltronQty = fuelNodeTracking.recommendedSoltronQty;
    this.isAirTopupRecommended = fuelNodeTracking.isAirTopupRecommended;
    this.fuelRecommendationSource = fuelNodeTracking.fuelRecommendationSource;
    this.recommendedTimestamp = fuelNodeTracking.recommendedTimestamp;
    this.isFullTankRequired = fuelNodeTracking.isFullTankRequired;
    this.fuelDeskFuelingId = fuelNodeTracking.fuelDeskFuelingId;
    this.locationDescription = fuelNodeTracking.locationDescription;
    this.latitude = fuelNodeTracking.latitude;
    this.longitude = fuelNodeTracking.longitude;
    this.sensorStartQty = fuelNodeTracking.sensorStartQty;
    this.sensorEndQty = fuelNodeTracking.sensorEndQty;
    this.sensorDetectedQty = fuelNodeTracking.sensorDetectedQty;
    this.sensorStartTimestamp = fuelNodeTracking.sensorStartTimestamp;
    this.sensorEndTimestamp = fuelNodeTracking.sensorEndTimestamp;
    this.pilotFuelDetectedQty = fuelNodeTracking.pilotFuelDetectedQty;
    this.pilotSoltronDetectedQty = fuelNodeTracking.pilotSoltronDetectedQty;
    this.pilotDetectedTimestamp = fuelNodeTracking.pilotDetectedTimestamp;
    this.pilotId = fuelNodeTracking.pilotId;
    this.fuelingStatus = fuelNodeTracking.fuelingStatus;
    this.initialFuelQty = fuelNodeTracking.initialFuelQty;
    this.actualInitialFuelQty = fuelNodeTracking.actualInitialFuelQty;
    // isFuelSensorWorking is not copied, so a source holding false yields a copy holding true.
    this.fuelAlgoMetaInfoId = fuelNodeTracking.fuelAlgoMetaInfoId;
  }

  /*
  Keeps a copy of the values as loaded, so that later changes can be compared against them
  to identify the changed fields.
   */
  @PostLoad
  private void storePrevCopy() {
    // The snapshot is rebuilt on every @PostLoad callback, so each load replaces the previous
    // baseline. Changes made through setters before a save are then measured against the values as
    // last read from the database.
    previousFnt = new FuelNodeTracking();
    // copyProperties copies each property that has a getter on this object and a matching setter
    // on the snapshot, including id. Excluding previousFnt stops the snapshot from pointing back
    // to an older snapshot. The copy is shallow, but the copied values are immutable, so later
    // setter calls on this entity do not alter the snapshot.
    BeanUtils.copyProperties(this, previousFnt, "previousFnt");
  }

  /**
   * This hand-written getter takes the place of the one Lombok would generate, since Lombok skips
   * any accessor that is already declared.
   */
  public Long getFuelAlgoMetaInfoId() {
    return fuelAlgoMetaInfoId;
  }
}
