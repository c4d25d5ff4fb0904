/*
 * Maps pilot_monthly_payout rows: a pilot id, a period bounded by two Joda DateTime values, and a
 * summary url. The static factory builds an unsaved row from epoch-millisecond bounds.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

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
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_monthly_payout")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class PilotMonthlyPayout extends AbstractEntity {

  private static final long serialVersionUID = 1654060144747L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "pilot_id") private Long pilotId;
  @Column(name = "start_timestamp") private DateTime startTimestamp;
  @Column(name = "end_timestamp") private DateTime endTimestamp;
  /**
   * The property name differs from the column, so JPQL uses monthlySummaryUrl while SQL uses
   * payslip_url.
   */
  @Column(name = "payslip_url") private String monthlySummaryUrl;

  /**
   * Reads each Long as epoch milliseconds in the default time zone, so 1000 becomes one second
   * after the epoch. The id stays null for the database to assign.
   */
  public static PilotMonthlyPayout from(Long pilotId, Long startTimeStamp, Long endTimeStamp,
      String monthlySummaryUrl) {
    return PilotMonthlyPayout.builder().pilotId(pilotId)
        .startTimestamp(new DateTime(startTimeStamp)).endTimestamp(new DateTime(endTimeStamp))
        .monthlySummaryUrl(monthlySummaryUrl).build();
  }
}
