/*
 * Records a pilot's temperature against a referenced record, identified by refId and refType.
 * Instances come from the Lombok builder, the all-args constructor, or the three-argument
 * constructor, which ties the reading to a duty and stamps the current time.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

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

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pilot_covid_details")
public class PilotCovidDetails extends AbstractEntity {

  private static final long serialVersionUID = 1654060144672L;

  /**
   * IDENTITY lets the database assign the id on insert, so it stays null until the entity is
   * saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * refId, refType and pilotId are mapped as not-null columns, so each needs a value before a row
   * is inserted.
   */
  @Column(name = "ref_id", nullable = false)
  private Long refId;

  @Column(name = "ref_type", nullable = false)
  private String refType;

  @Column(name = "pilot_id", nullable = false)
  private Long pilotId;

  @Column(name = "temperature")
  private Double temperature;

  @Column(name = "temperature_recorded_time")
  private DateTime temperatureRecordedTimestamp;

  /**
   * The ref type the three-argument constructor stores for duty-linked readings.
   */
  public static final String DUTY_REF_KEY = "DUTY";

  /**
   * The timestamp is taken at construction with DateTime.now(), in the default time zone, not when
   * the row is saved.
   */
  public PilotCovidDetails(Long dutyId, Long pilotId, Double temperature) {
    this.refId = dutyId;
    this.refType = DUTY_REF_KEY;
    this.pilotId = pilotId;
    this.temperature = temperature;
    this.temperatureRecordedTimestamp = DateTime.now();
  }
}
