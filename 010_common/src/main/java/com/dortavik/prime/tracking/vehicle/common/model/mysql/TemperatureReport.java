/*
 * Stores the link between a line-haul trip id and the URL of its temperature report in
 * temperature_report. Lombok supplies accessors, a builder, and no-arg and all-args constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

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

@Getter
@Setter
@Entity
@Table(name = "temperature_report")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemperatureReport extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "line_haul_trip_id")
  private Long lineHaulTripId;

  @Column(name = "report_url")
  private String reportUrl;

  /**
   * Leaves id null so the IDENTITY column assigns it on insert, which makes this the constructor
   * for a new, unsaved report.
   */
  public TemperatureReport(Long lineHaulTripId, String reportUrl) {
    this.lineHaulTripId = lineHaulTripId;
    this.reportUrl = reportUrl;
  }
}
