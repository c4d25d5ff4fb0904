/*
 * Maps vehicle_process_log rows, one per vehicle number, each holding when that vehicle was last
 * processed and last updated.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "vehicle_process_log")
@AllArgsConstructor
@NoArgsConstructor
public class VehicleProcessLog {
  /**
   * The vehicle number itself is the primary key, so a second entry with the same number addresses
   * the same row.
   */
  @Id
  @Getter
  @Setter
  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Getter
  @Setter
  @Column(name = "last_processed_timestamp")
  private DateTime lastProcessedTimestamp;

  @Getter
  @Setter
  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;
}
