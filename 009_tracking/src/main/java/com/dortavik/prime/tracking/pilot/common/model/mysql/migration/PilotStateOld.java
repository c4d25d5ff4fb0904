/*
 * JPA entity for rows of the pilot_state table. Each row holds a pilot's current and parent hub,
 * status, vehicle number, next availability time and deleted flag. Lombok generates the getters,
 * setters and toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.migration;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_state")
@Deprecated
@Getter
@Setter
@ToString
public class PilotStateOld {

  /**
   * This stays null on a new entity until the database's identity column assigns it on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;

  @Column(name = "current_hub")
  private String currentHub;

  @Column(name = "next_availability_time")
  private DateTime nextAvailabilityTime;

  /**
   * The unique constraint allows at most one pilot_state row per pilot id.
   */
  @Column(name = "pilot_id", unique = true)
  private Integer pilotId;

  @Column(name = "parent_hub")
  private String parentHub;

  @Column(name = "pilot_status")
  private String pilotStatus;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "deleted")
  private Boolean deleted;
}
