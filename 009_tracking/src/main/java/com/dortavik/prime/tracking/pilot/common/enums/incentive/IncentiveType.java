/*
 * Twenty-six plain incentive categories, including allowances, bonuses, hardship items and
 * reporting-related entries such as late or not reporting; the constants carry no data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.incentive;

public enum IncentiveType {
  DUTY_REPORT_ON_TIME,
  NIGHT_ALLOWANCE,
  TAT,
  MILEAGE,
  BASE_PAYOUT,
  CITY_ALLOWANCE,
  HIRING,
  FESTIVAL,
  COVID,
  WEEKEND,
  UNS,
  TOTAL_DISTANCE_DRIVEN,
  DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER,
  AVAILABILITY_BEFORE_ALLOCATED_REST,
  BEAT_EXTENSION,
  DUTY_HARDSHIP,
  REFERRAL_FOR_LEAD,
  CWH_BONUS,
  SECTION_HARDSHIP,
  LATE_REPORTING,
  VEHICLE_DENIAL,
  NOT_REPORTING,
  TYRE_CARE,
  SECURITY_DEPOSIT,
  PER_DAY_HARDSHIP,
  SECTION_BONUS,
  ;
}
