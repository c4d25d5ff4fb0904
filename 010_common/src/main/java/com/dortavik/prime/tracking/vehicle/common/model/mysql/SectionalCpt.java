/*
 * JPA entity for the sectional_cpt table, holding the initial and current CPT times of a line-haul
 * trip together with a stored delay. @Data supplies accessors and an equals over all fields.
 * getStoppageDelay derives the delay from the two times rather than reading delayInMillis.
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
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Builder
@Entity
@Table(name = "sectional_cpt")
@Slf4j
public class SectionalCpt extends AbstractEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "line_haul_trip_id", nullable = false)
    private Long lineHaulTripId;

    @Column(name = "vnt_id", nullable = false)
    private Long vntId;

    @Column(name = "initial_cpt", nullable = false)
    private DateTime initialCpt;

    @Column(name = "current_cpt", nullable = false)
    private DateTime currentCpt;

    @Column(name = "delay_in_millis")
    private Long delayInMillis;

    /**
     * Kept out of JSON so serializing the entity does not add a computed stoppageDelay property.
     */
    @JsonIgnore
    public Long getStoppageDelay() {
        // The columns are non-null, but an unsaved or partly built object can still hold nulls, so
        // this returns 0 instead of throwing.
        if (null == initialCpt || null == currentCpt) {
            log.error("initial or current cpt null for trip {}", lineHaulTripId);
            return 0L;
        }
        // A current CPT earlier than the initial one would give a negative delay, so 0 is returned
        // instead.
        if (initialCpt.isAfter(currentCpt)) {
            log.error("initial cpt is greater than current cpt for trip {}", lineHaulTripId);
            return 0L;
        }
        // Subtracts the initial time's epoch millis from the current time's. For example, 10:00 to
        // 10:30 gives 1,800,000, and equal times give 0.
        return currentCpt.minus(initialCpt.getMillis()).getMillis();
    }
}
