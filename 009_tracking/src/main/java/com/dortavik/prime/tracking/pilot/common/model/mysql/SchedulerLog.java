/*
 * JPA entity for a scheduler_log row, recording one run of a scheduler: which scheduler ran, when
 * it started and ended, an optional count of updates, and optionally the start and end of the time
 * interval it covered. It extends the shared AbstractEntity, and Lombok supplies accessors and the
 * no-arg constructor that JPA needs.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "scheduler_log")
public class SchedulerLog extends AbstractEntity {

    private static final long serialVersionUID = 1654060144686L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the enum constant's name, so renaming a SchedulerType constant stops existing rows
     * from loading.
     */
    @Column(name = "scheduler_name")
    @Enumerated(EnumType.STRING)
    private SchedulerType schedulerName;

    @Column(name = "start_time")
    private DateTime startTime;

    @Column(name = "end_time")
    private DateTime endTime;

    @Column(name = "updates")
    private Integer updates;

    @Column(name = "interval_start_time")
    private DateTime intervalStartTime;

    @Column(name = "interval_end_time")
    private DateTime intervalEndTime;

    /**
     * Leaves updates and both interval bounds null; set them through the setters when they are
     * known.
     */
    public SchedulerLog(SchedulerType schedulerName, DateTime startTime, DateTime endTime) {
        this.schedulerName = schedulerName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Same as the three-argument constructor but also records the covered interval; updates still
     * stays null.
     */
    public SchedulerLog(SchedulerType schedulerName, DateTime startTime, DateTime endTime, DateTime intervalStartTime,
        DateTime intervalEndTime) {
        this.schedulerName = schedulerName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalStartTime = intervalStartTime;
        this.intervalEndTime = intervalEndTime;
    }
}
