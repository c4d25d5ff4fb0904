/*
 * Maps one row of the line_haul_trip_cpt table, holding the first and the latest CPT recorded for
 * a line haul trip, with an optional stored delay. getStoppageDelay derives the delay on demand
 * from the two CPTs and falls back to zero, logging an error, when either is missing or their
 * order is reversed.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;

@Entity
@Table(name = "line_haul_trip_cpt")
@Getter
@Setter
@ToString
@EqualsAndHashCode(
  callSuper = false
)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
public class LineHaulTripCpt extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "line_haul_trip_id", nullable = false)
  private Long lineHaulTripId;

  @Column(name = "initial_cpt", nullable = false)
  private DateTime initialCpt;

  @Column(name = "current_cpt", nullable = false)
  private DateTime currentCpt;

  @Column(name = "delay_in_millis")
  private Long delayInMillis;

  /**
   * JsonIgnore keeps this computed value out of JSON output, which getter naming would otherwise
   * include as stoppageDelay.
   */
  @JsonIgnore
  public Long getStoppageDelay() {
    if (ObjectUtils.anyNull(initialCpt, currentCpt)) {
      log.error("initial or current cpt null for trip {}", lineHaulTripId);
      return 0L;
    }

    // initial is after current, this should not ideally happen
    // as initial cpt is first cpt of line haul and
    // current cpt is latest cpt of line haul, initial is before current
    if (initialCpt.isAfter(currentCpt)) {
      log.error("initial cpt is greater than current cpt for trip {}", lineHaulTripId);
      return 0L;
    }

    // Shifting currentCpt back by initialCpt's epoch millis leaves just the gap between them; for
    // 10:00 and 10:30 this gives 1800000, and equal CPTs give 0.
    return currentCpt.minus(initialCpt.getMillis()).getMillis();
  }
}
