/*
 * Maps pilot_payout_detention_allowance. A row ties a pilot, a trip and related activity records
 * to a payout period and sub period. It holds cwh in and out times, durations in milliseconds,
 * boolean flags, pod upload details and a detentionAllowanceAmount. Nothing in this class computes
 * the amount.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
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
@Table(name = "pilot_payout_detention_allowance")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotPayoutDetentionAllowance extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "period_id")
  private Long periodId;

  @Column(name = "sub_period_type")
  @Enumerated(EnumType.STRING)
  private PilotPayoutSubPeriodType subPeriodType;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "pilot_trip_id")
  private Long pilotTripId;

  @Column(name = "trip_id")
  private Long tripId;

  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  @Column(name = "pilot_activity_plan_id")
  private Long pilotActivityPlanId;

  /**
   * pilotRole and subPeriodType are stored by constant name, so renaming a constant leaves
   * existing rows unable to load.
   */
  @Column(name = "pilot_role")
  @Enumerated(EnumType.STRING)
  private PilotRole pilotRole;

  @Column(name = "cwh_id")
  private Long cwhId;

  @Column(name = "responsible_hub_id")
  private Long responsibleHubId;

  @Column(name = "trip_running_status")
  private String tripRunningStatus;

  /**
   * Each cwh time has a companion free-text source column, and the final_ pair repeats the same
   * shape. A row therefore keeps two sets of cwh in and out times, each with its own source
   * string.
   */
  @Column(name = "cwh_in_time")
  private DateTime cwhInTime;

  @Column(name = "cwh_in_time_source")
  private String cwhInTimeSource;

  @Column(name = "cwh_out_time")
  private DateTime cwhOutTime;

  @Column(name = "cwh_out_time_source")
  private String cwhOutTimeSource;

  @Column(name = "final_cwh_in_time")
  private DateTime finalCwhInTime;

  @Column(name = "final_cwh_in_time_source")
  private String finalCwhInTimeSource;

  @Column(name = "final_cwh_out_time")
  private DateTime finalCwhOutTime;

  @Column(name = "final_cwh_out_time_source")
  private String finalCwhOutTimeSource;

  @Column(name = "previous_activity_id")
  private Long previousActivityId;

  @Column(name = "next_activity_id")
  private Long nextActivityId;

  @Column(name = "next_activity_start_time")
  private DateTime nextActivityStartTime;

  @Column(name = "wfl_end_time")
  private DateTime wflEndTime;

  /**
   * These durations are Long counts of milliseconds, not DateTime values; for example, 5400000 is
   * 90 minutes.
   */
  @Column(name = "wfl_time_in_millis")
  private Long wflTimeInMillis;

  @Column(name = "lul_time_in_millis")
  private Long lulTimeInMillis;

  @Column(name = "ignore_millis")
  private Long ignoreMillis;

  /**
   * The flags are Boolean wrappers, so null stays distinct from false, and unboxing a null flag in
   * a condition throws NullPointerException.
   */
  @Column(name = "is_wfl_valid")
  private Boolean isWflValid;

  @Column(name = "is_pod_approved")
  private Boolean isPodApproved;

  @Column(name = "is_pitstop_unsuitable_for_tat")
  private Boolean isPitstopUnsuitableForTat;

  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  @Column(name = "pod_uploaded_at_timestamp")
  private DateTime podUploadedAtTimestamp;

  @Column(name = "pod_uploaded_by")
  private Long podUploadedBy;

  @Column(name = "pfn_id")
  private Long pfnId;

  /**
   * Stored as Double, so the amount carries binary floating-point rounding, unlike the BigDecimal
   * amount in PenaltyDesc.
   */
  @Column(name = "detention_allowance_amount")
  private Double detentionAllowanceAmount;

}
