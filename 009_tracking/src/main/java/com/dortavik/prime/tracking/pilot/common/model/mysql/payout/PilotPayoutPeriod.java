/*
 * Persists a payout period as a JPA entity on the pilot_payout_period table, holding only a
 * database-generated id and a start and end DateTime set through plain setters. PilotPayoutMetrics
 * rows refer to a period by copying its id into their period_id column, with no mapped relation
 * tying the two.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_payout_period")
public class PilotPayoutPeriod extends AbstractEntity {
    private static final long serialVersionUID = 1654060144756L;
    
    /**
     * Auto Generated primary key for the payout period.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nothing here requires the start to come before the end or either one to be set, so both can
     * be null and a reversed range is stored as given.
     */
    @Column(name = "start_timestamp")
    private DateTime startTimestamp;

    @Column(name = "end_timestamp")
    private DateTime endTimestamp;

    public Long getId() {
        return id;
    }

    public DateTime getStartTimestamp() {
        return startTimestamp;
    }

    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setStartTimestamp(final DateTime startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(final DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String toString() {
        return "PilotPayoutPeriod(id=" + this.getId() + ", startTimestamp=" + this.getStartTimestamp() + ", endTimestamp=" + this.getEndTimestamp() + ")";
    }
}
