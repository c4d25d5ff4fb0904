/*
 * Persists one set of payout figures for a pilot as a JPA entity on the pilot_payout_metrics
 * table, read and written through plain getters and setters. Time totals are Long milliseconds,
 * penalties and day, duty and trip counts are Integer, and the sub-period type is stored as the
 * enum constant's name. The row points at its period and pilot only by raw Long ids. Nothing here
 * computes or checks the figures, so whatever a caller sets is stored as given.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pilot_payout_metrics")
public class PilotPayoutMetrics extends AbstractEntity {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 1654060144755L;
    /**
     * Auto Generated primary key for the pilot metrics.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is a plain number rather than a mapped relation to PilotPayoutPeriod, so Hibernate
     * neither loads nor checks that the period exists; JPQL names this field pilotPayoutPeriodId
     * while native SQL must use period_id.
     */
    @Column(name = "period_id")
    private Long pilotPayoutPeriodId;

    @Column(name = "pilot_id")
    private Long pilotId;

    /**
     * Here and in the other time totals only the field name marks the unit as milliseconds, so
     * native SQL writing these columns must use the same unit; one full day is stored as 86400000.
     */
    @Column(name = "total_on_duty_time")
    private Long totalOnDutyTimeInMillis;

    @Column(name = "total_on_leave_time")
    private Long totalOnLeaveTimeInMillis;

    @Column(name = "total_in_active_time")
    private Long totalInActiveTimeInMillis;

    /**
     * The column name total_non_payable_dng drifts furthest from its field name, so search by both
     * names when tracing where this value is read or written.
     */
    @Column(name = "total_non_payable_dng")
    private Long totalNonPayableDngDaysInMillis;

    @Column(name = "total_absent_time")
    private Long totalAbsentTimeInMillis;

    @Column(name = "total_on_rest_time")
    private Long totalOnRestTimeInMillis;

    /**
     * The penalty totals stay null when never set, so callers unboxing them into int must check
     * for null first or hit a NullPointerException.
     */
    @Column(name = "total_not_confirmed_penalty")
    private Integer totalNotConfirmedPenalty;

    @Column(name = "total_late_reported_penalty")
    private Integer totalLateReportedPenalty;

    @Column(name = "total_not_reported_penalty")
    private Integer totalNotReportedPenalty;

    /**
     * Turning this into days means dividing by 86400000; 2 days and 12 hours is stored as
     * 216000000 and gives 2.5.
     */
    @Column(name = "total_pay_days_in_millis")
    private Long totalPayDaysInMillis;

    @Column(name = "extrapolated_days")
    private Integer extrapolatedDays;

    @Column(name = "leaves_allowed")
    private Integer leavesAllowed;

    /**
     * Only totalDuties and totalTrips start at 0, so a new instance stores 0 for them rather than
     * null if they are never set; a row loaded from the database still takes whatever the column
     * holds.
     */
    @Column(name = "total_duties")
    private Integer totalDuties = 0;

    @Column(name = "total_trips")
    private Integer totalTrips = 0;

    @Column(name = "total_max_period_days_in_millis")
    private Long totalMaxPeriodDaysInMillis;

    @Column(name = "max_days_in_month")
    private Integer maxDaysInMonth;

    /**
     * Stored by constant name, so renaming a PilotPayoutSubPeriodType constant leaves existing
     * rows unable to load, while reordering constants has no effect.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "sub_period_type")
    private PilotPayoutSubPeriodType subPeriodType;

    public Long getId() {
        return id;
    }

    public Long getPilotPayoutPeriodId() {
        return pilotPayoutPeriodId;
    }

    public Long getPilotId() {
        return pilotId;
    }

    public Long getTotalOnDutyTimeInMillis() {
        return totalOnDutyTimeInMillis;
    }

    public Long getTotalOnLeaveTimeInMillis() {
        return totalOnLeaveTimeInMillis;
    }

    public Long getTotalInActiveTimeInMillis() {
        return totalInActiveTimeInMillis;
    }

    public Long getTotalNonPayableDngDaysInMillis() {
        return totalNonPayableDngDaysInMillis;
    }

    public Long getTotalAbsentTimeInMillis() {
        return totalAbsentTimeInMillis;
    }

    public Long getTotalOnRestTimeInMillis() {
        return totalOnRestTimeInMillis;
    }

    public Integer getTotalNotConfirmedPenalty() {
        return totalNotConfirmedPenalty;
    }

    public Integer getTotalLateReportedPenalty() {
        return totalLateReportedPenalty;
    }

    public Integer getTotalNotReportedPenalty() {
        return totalNotReportedPenalty;
    }

    public Long getTotalPayDaysInMillis() {
        return totalPayDaysInMillis;
    }

    public Integer getExtrapolatedDays() {
        return extrapolatedDays;
    }

    public Integer getLeavesAllowed() {
        return leavesAllowed;
    }

    public Integer getTotalDuties() {
        return totalDuties;
    }

    public Integer getTotalTrips() {
        return totalTrips;
    }

    public Long getTotalMaxPeriodDaysInMillis() {
        return totalMaxPeriodDaysInMillis;
    }

    public Integer getMaxDaysInMonth() {
        return maxDaysInMonth;
    }

    public PilotPayoutSubPeriodType getSubPeriodType() {
        return subPeriodType;
    }

    /**
     * The identity strategy has the database assign the id on insert, so leave it null on new rows
     * that are to be persisted.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    public void setPilotPayoutPeriodId(final Long pilotPayoutPeriodId) {
        this.pilotPayoutPeriodId = pilotPayoutPeriodId;
    }

    public void setPilotId(final Long pilotId) {
        this.pilotId = pilotId;
    }

    public void setTotalOnDutyTimeInMillis(final Long totalOnDutyTimeInMillis) {
        this.totalOnDutyTimeInMillis = totalOnDutyTimeInMillis;
    }

    public void setTotalOnLeaveTimeInMillis(final Long totalOnLeaveTimeInMillis) {
        this.totalOnLeaveTimeInMillis = totalOnLeaveTimeInMillis;
    }

    public void setTotalInActiveTimeInMillis(final Long totalInActiveTimeInMillis) {
        this.totalInActiveTimeInMillis = totalInActiveTimeInMillis;
    }

    public void setTotalNonPayableDngDaysInMillis(final Long totalNonPayableDngDaysInMillis) {
        this.totalNonPayableDngDaysInMillis = totalNonPayableDngDaysInMillis;
    }

    public void setTotalAbsentTimeInMillis(final Long totalAbsentTimeInMillis) {
        this.totalAbsentTimeInMillis = totalAbsentTimeInMillis;
    }

    public void setTotalOnRestTimeInMillis(final Long totalOnRestTimeInMillis) {
        this.totalOnRestTimeInMillis = totalOnRestTimeInMillis;
    }

    public void setTotalNotConfirmedPenalty(final Integer totalNotConfirmedPenalty) {
        this.totalNotConfirmedPenalty = totalNotConfirmedPenalty;
    }

    public void setTotalLateReportedPenalty(final Integer totalLateReportedPenalty) {
        this.totalLateReportedPenalty = totalLateReportedPenalty;
    }

    public void setTotalNotReportedPenalty(final Integer totalNotReportedPenalty) {
        this.totalNotReportedPenalty = totalNotReportedPenalty;
    }

    public void setTotalPayDaysInMillis(final Long totalPayDaysInMillis) {
        this.totalPayDaysInMillis = totalPayDaysInMillis;
    }

    public void setExtrapolatedDays(final Integer extrapolatedDays) {
        this.extrapolatedDays = extrapolatedDays;
    }

    public void setLeavesAllowed(final Integer leavesAllowed) {
        this.leavesAllowed = leavesAllowed;
    }

    public void setTotalDuties(final Integer totalDuties) {
        this.totalDuties = totalDuties;
    }

    public void setTotalTrips(final Integer totalTrips) {
        this.totalTrips = totalTrips;
    }

    public void setTotalMaxPeriodDaysInMillis(final Long totalMaxPeriodDaysInMillis) {
        this.totalMaxPeriodDaysInMillis = totalMaxPeriodDaysInMillis;
    }

    public void setMaxDaysInMonth(final Integer maxDaysInMonth) {
        this.maxDaysInMonth = maxDaysInMonth;
    }

    public void setSubPeriodType(final PilotPayoutSubPeriodType subPeriodType) {
        this.subPeriodType = subPeriodType;
    }

    /**
     * Lists every field through its getter, printing unset ones as null, so a new field must be
     * added here to appear in logs.
     */
    public String toString() {
        return "PilotPayoutMetrics(id=" + this.getId() + ", pilotPayoutPeriodId=" + this.getPilotPayoutPeriodId() + ", pilotId=" + this.getPilotId() + ", totalOnDutyTimeInMillis=" + this.getTotalOnDutyTimeInMillis() + ", totalOnLeaveTimeInMillis=" + this.getTotalOnLeaveTimeInMillis() + ", totalInActiveTimeInMillis=" + this.getTotalInActiveTimeInMillis() + ", totalNonPayableDngDaysInMillis=" + this.getTotalNonPayableDngDaysInMillis() + ", totalAbsentTimeInMillis=" + this.getTotalAbsentTimeInMillis() + ", totalOnRestTimeInMillis=" + this.getTotalOnRestTimeInMillis() + ", totalNotConfirmedPenalty=" + this.getTotalNotConfirmedPenalty() + ", totalLateReportedPenalty=" + this.getTotalLateReportedPenalty() + ", totalNotReportedPenalty=" + this.getTotalNotReportedPenalty() + ", totalPayDaysInMillis=" + this.getTotalPayDaysInMillis() + ", extrapolatedDays=" + this.getExtrapolatedDays() + ", leavesAllowed=" + this.getLeavesAllowed() + ", totalDuties=" + this.getTotalDuties() + ", totalTrips=" + this.getTotalTrips() + ", totalMaxPeriodDaysInMillis=" + this.getTotalMaxPeriodDaysInMillis() + ", maxDaysInMonth=" + this.getMaxDaysInMonth() + ", subPeriodType=" + this.getSubPeriodType() + ")";
    }
}
