/*
 * Summarises dry runs for one vehicle: its number, vntId, assigning and next PS, type, first and
 * last assignment times with their Etd and dry-run counts, the final count, and system versus
 * manual deallocation counts.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Constructor parameters follow this name list, which must stay in field order; this class has no
 * builder.
 */
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"vehicleNumber", "vntId", "assigningPS", "nextPS", "vehicleType", "firstAssignmentTime", "firstAssignmentEtdVehicle", "firstNumDryRun", "lastAssignmentTime", "lastAssignmentEtdVehicle", "lastNumDryRun", "finalNumDryRuns", "countOfSystemDeallocations", "countOfManualDeallocations"})}))
@Getter
@Setter
@ToString
public class ShortageDryRunDto {
  String vehicleNumber;

  Long vntId;

  String assigningPS;

  String nextPS;

  String vehicleType;

  DateTime firstAssignmentTime;

  DateTime firstAssignmentEtdVehicle;

  Integer firstNumDryRun;

  DateTime lastAssignmentTime;

  DateTime lastAssignmentEtdVehicle;

  Integer lastNumDryRun;

  Integer finalNumDryRuns;

  Integer countOfSystemDeallocations;

  Integer countOfManualDeallocations;

  // Counters start at zero, everything else unset
  public ShortageDryRunDto() {
    vehicleNumber = null;
    vntId = null;
    assigningPS = null;
    nextPS = null;
    vehicleType = null;
    firstAssignmentTime = null;
    firstAssignmentEtdVehicle = null;
    // Zero rather than null lets unboxing arithmetic such as count + 1 start from 0 instead of
    // throwing NullPointerException.
    firstNumDryRun = 0;
    lastAssignmentTime = null;
    lastAssignmentEtdVehicle = null;
    lastNumDryRun = 0;
    finalNumDryRuns = 0;
    countOfSystemDeallocations = 0;
    countOfManualDeallocations = 0;
  }

}
