/*
 * Records the vehicle mileage figures for one pilot trip, plus whether the row was backfilled. The
 * three-argument constructor takes the trip id, a VehicleMileageDto and the backfill flag, and
 * takes each measurement from the DTO without calculating anything. Lombok also generates
 * accessors, toString, a no-arg constructor for JPA and an all-args constructor. Because the DTO
 * may be null, a row can hold only a trip id and the flag, with every measurement column null.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.log;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleMileageDto;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "mileage_service_log")
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MileageServiceLog extends AbstractEntity {

  private static final long serialVersionUID = 1654060144735L;

  /**
   * The database identity column fills this on insert, so the constructors here leave it unset for
   * new rows.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_trip_id")
  private Long pilotTripId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "start_time")
  private DateTime startDateTime;

  @Column(name = "end_time")
  private DateTime endDateTime;

  @Column(name = "start_fuel")
  private Double startFuel;

  @Column(name = "end_fuel")
  private Double endFuel;

  /**
   * The two distance columns come from separate DTO getters. Nothing here relates them, or mileage
   * and fuel consumed, to each other.
   */
  @Column(name = "actual_distance_covered")
  private Double actualDistanceCovered;

  @Column(name = "distance_covered")
  private Double distanceCovered;

  @Column(name = "fuel_filled")
  private Double fuelFilled;

  @Column(name = "fuel_consumed")
  private Double fuelConsumed;

  @Column(name = "mileage")
  private Double mileage;

  /**
   * A Boolean wrapper, but the three-argument constructor sets it from a primitive, so rows built
   * through it never store null here.
   */
  @Column(name = "backfilled")
  private Boolean backFilled;

  public MileageServiceLog(Long pilotTripId, VehicleMileageDto mileageDto, boolean backFilled) {
    this.pilotTripId = pilotTripId;
    // A null DTO leaves every measurement field null instead of failing, so the trip is still
    // logged.
    if (mileageDto != null) {
      this.vehicleNumber = mileageDto.getVehicleNumber();
      this.startDateTime = mileageDto.getStartDateTime();
      this.endDateTime = mileageDto.getEndDateTime();
      this.startFuel = mileageDto.getStartFuel();
      this.endFuel = mileageDto.getEndFuel();
      this.actualDistanceCovered = mileageDto.getActualDistanceCovered();
      this.distanceCovered = mileageDto.getDistanceCovered();
      this.fuelFilled = mileageDto.getFuelFilled();
      this.fuelConsumed = mileageDto.getFuelConsumed();
      this.mileage = mileageDto.getMileage();
    }
    // This is set outside the null check, so the backfill flag is recorded even when there was no
    // mileage data.
    this.backFilled = backFilled;
  }
}
