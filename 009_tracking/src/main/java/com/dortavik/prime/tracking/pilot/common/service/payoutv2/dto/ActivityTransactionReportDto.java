/*
 * Holds one activity and payout report row: counts of trips, dry runs, activities and CWH visits,
 * distances driven, wait, rest and detention hours, sequence and time strings, and a month-to-date
 * payout. Lombok generates getters, setters, an empty constructor and a 26-argument constructor
 * whose parameter names are published through ConstructorProperties in the same order as the
 * fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"trips", "doubleDriverTrips",
    "dryRunWithVehicle", "dryRunWithoutVehicle", "activities", "totalKmDriven", "distanceDrivenDryRunWithVehicle",
    "distanceDrivenInDryRunWithoutVehicle", "doubleDriverDriven", "dutyCycle", "homePsWaitTime", "awayPsWaitTime",
    "detentionHours", "unsHoursSequence", "restHoursBeforeDuty", "cwhCount", "loadingCwhCount", "unloadingCwhCount",
    "touchingCwhCount", "tripSequence", "tatScoreSequence", "expectedReportedTime", "actualReportedTime",
    "shortageDryRun", "excessDryRun", "mtdPayout"})))
public class ActivityTransactionReportDto {
  // trip info
  private int trips;
  // The int counts start at 0 when the empty constructor is used and can never be null.
  private int doubleDriverTrips;
  private int dryRunWithVehicle;
  private int dryRunWithoutVehicle;
  private int activities;

  // km driven
  private Double totalKmDriven;
  // The Double figures are boxed, so they stay null unless set, except the four fields given a 0.0
  // initializer.
  private Double distanceDrivenDryRunWithVehicle;
  private Double distanceDrivenInDryRunWithoutVehicle;
  private Double doubleDriverDriven;

  // duty cycle
  private Double dutyCycle;

  // PS Hours
  private Double homePsWaitTime;

  // The 0.0 start value applies after the empty constructor; the all-arguments constructor
  // overwrites it, null included.
  private Double awayPsWaitTime = 0.0;

  private Double detentionHours = 0.0;

  private String unsHoursSequence;

  // Rest hours before duty.
  private Double restHoursBeforeDuty;

  // CWH count
  private int cwhCount;
  private int loadingCwhCount;
  private int unloadingCwhCount;
  private int touchingCwhCount;

  // Trip sequence
  private String tripSequence;

  // TAT sequence
  private String tatScoreSequence;

  // Reporting time
  private String expectedReportedTime;
  // Both reported times are kept as plain strings, with no parsing or format check here.
  private String actualReportedTime;

  // Shortages in dry run
  private Double shortageDryRun = 0.0;

  // Excess in dry run
  private Double excessDryRun = 0.0;

  // Month to Date
  private Double mtdPayout;
}
