/*
 * Keeps one row per vehicle, keyed by vehicle number, with the odometer reading, total running
 * kilometres up to a timestamp, and the distance since the last maintenance.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "vehicle_distance_data")
public class VehicleDistanceData extends AbstractEntity {

  /**
   * The key is not generated, so the vehicle number must be set before saving; the builder or the
   * all-args constructor can supply it.
   */
  @Id
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "odometer_kms")
  private Double odometerKms;

  @Column(name = "total_running_kms")
  private Double totalRunningKms;

  @Column(name = "total_running_kms_till_timestamp")
  private DateTime totalRunningKmsTillTimestamp;

  @Column(name = "distance_from_last_maintenance")
  private Double distanceFromLastMaintenanceKms;

}
