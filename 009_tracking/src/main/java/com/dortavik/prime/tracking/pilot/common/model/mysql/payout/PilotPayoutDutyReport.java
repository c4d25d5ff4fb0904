/*
 * Maps pilot_payout_duty_report. A row holds a pilot state for a pilot duty within a payout period
 * and sub period, with original and modified start and end times. It also keeps trip ids as one
 * string with a trip count, and an expected report time. The extra constructor copies a row's duty
 * data into a new row for another period and sub period.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_payout_duty_report")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotPayoutDutyReport extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_payout_period_id")
  private Long pilotPayoutPeriodId;

  @Column(name = "sub_period_type")
  @Enumerated(EnumType.STRING)
  private PilotPayoutSubPeriodType subPeriodType;

  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "pilot_state")
  @Enumerated(EnumType.STRING)
  private PilotPayoutDutyState pilotState;

  @Column(name = "pilot_state_type")
  private String pilotStateType;

  @Column(name = "start_timestamp")
  private DateTime startTimestamp;

  @Column(name = "end_timestamp")
  private DateTime endTimestamp;

  /**
   * The modified timestamps sit beside the originals rather than replacing them, so both versions
   * stay in the row.
   */
  @Column(name = "modified_start_timestamp")
  private DateTime modifiedStartTimestamp;

  @Column(name = "modified_end_timestamp")
  private DateTime modifiedEndTimestamp;

  @Column(name = "other_duties_info")
  private String otherDutiesInfo;

  /**
   * tripIds is a single string while noOfTrips is its own column, and nothing in this class keeps
   * the two in step.
   */
  @Column(name = "trip_ids")
  private String tripIds;

  @Column(name = "no_of_trips")
  private Integer noOfTrips;

  @Column(name = "expected_report_timestamp")
  private DateTime expectedReportTimestamp;

  /**
   * Copy of a report row for another period and sub period; id and audit columns start empty.
   */
  public PilotPayoutDutyReport(PilotPayoutDutyReport report, Long pilotPayoutPeriodId,
      PilotPayoutSubPeriodType subPeriodType) {
    // Only the two arguments differ from the source row, and every other field declared in this
    // class apart from id is copied from report. id stays null, so persisting the copy inserts a
    // new row with a database-generated key. A null report throws NullPointerException at the
    // first getter. Joda DateTime values and strings are immutable, so sharing them with the
    // source row cannot let a change to one alter the other.
    this.pilotPayoutPeriodId = pilotPayoutPeriodId;
    this.subPeriodType = subPeriodType;
    this.pilotDutyId = report.getPilotDutyId();
    this.pilotId = report.getPilotId();
    this.pilotState = report.getPilotState();
    this.pilotStateType = report.getPilotStateType();
    this.startTimestamp = report.getStartTimestamp();
    this.endTimestamp = report.getEndTimestamp();
    this.modifiedStartTimestamp = report.getModifiedStartTimestamp();
    this.modifiedEndTimestamp = report.getModifiedEndTimestamp();
    this.otherDutiesInfo = report.getOtherDutiesInfo();
    this.tripIds = report.getTripIds();
    this.noOfTrips = report.getNoOfTrips();
    // A column added to this class must also be copied here, or copies will leave it null.
    this.expectedReportTimestamp = report.getExpectedReportTimestamp();
  }
}
