/*
 * Log row of one mileage reading for a pilot activity. It records the vehicle, the time window,
 * fuel at start and end, fuel filled and consumed, two distance figures and the mileage, all
 * copied from a VehicleMileageDto. The row links to its activity only by id. Its DateTime columns
 * are stored as epoch milliseconds by the auto-applied DateTimeConverter.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.activity;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleMileageDto;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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

@Entity
@Table(name = "pilot_activity_mileage_log")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotActivityMileageLog extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Stored as epoch milliseconds through DateTimeConverter, and read back as a DateTime in the
   * default zone.
   */
  @Column(name = "start_date_time")
  private DateTime startDateTime;

  @Column(name = "end_date_time")
  private DateTime endDateTime;

  @Column(name = "start_fuel")
  private Double startFuel;

  @Column(name = "end_fuel")
  private Double endFuel;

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
   * Log row of the mileage read for an activity from the mileage source.
   */
  public PilotActivityMileageLog(Long pilotActivityId, VehicleMileageDto mileageDto) {
    // mileageDto must not be null. Values are copied one to one without checks, so a null in the
    // dto stays null here, and the id stays null until insert.
    this.pilotActivityId = pilotActivityId;
    this.vehicleNumber = mileageDto.getVehicleNumber();
    this.startDateTime = mileageDto.getStartDateTime();
    this.endDateTime = mileageDto.getEndDateTime();
    this.startFuel = mileageDto.getStartFuel();
    this.endFuel = mileageDto.getEndFuel();
    this.actualDistanceCovered = mileageDto.getActualDistanceCovered();
    this.distanceCovered = mileageDto.getDistanceCovered();
    this.fuelFilled = mileageDto.getFuelFilled();
    this.fuelConsumed = mileageDto.getFuelConsumed();
    // Mileage is taken as given; it is not recomputed from the distance and fuel fields.
    this.mileage = mileageDto.getMileage();
  }
}
