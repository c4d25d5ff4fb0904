/*
 * Holds one row of the pilot auto-allocation report and supplies that report's column headers.
 * Each row covers one activity and vnt, with start hub, vehicle, pilot identity, the
 * auto-allocation and adherence flags, any manual reason, and who breached. getHeaderDto is
 * static, so headers come without needing a row.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class AutoAllocationReport {

  Long activityId;

  Long vntId;

  String startHub;

  String vehicleNumber;

  String pilotRole;

  String pilotName;

  String pilotEmpCode;

  String pilotHomeHub;

  Boolean isAutoAllocated;

  Boolean isAutoAdhered;

  String manualAllocationReason;

  String breachedByName;

  String breachedByEmpCode;

  /**
   * Builds a fresh list on every call, so a caller may change it without affecting others. It
   * gives thirteen entries, one per field and in field declaration order. Each key is spelled
   * exactly as its field, so a renamed field needs its key renamed to keep the match.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("activityId", "Activity Id"));
    headerDtos.add(new ReportHeaderDto("vntId", "Vehicle Node Tracking"));
    headerDtos.add(new ReportHeaderDto("startHub", "Start Hub Code"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("pilotRole", "Pilot Role"));
    headerDtos.add(new ReportHeaderDto("pilotName", "Pilot Name"));
    headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Emp Code"));
    headerDtos.add(new ReportHeaderDto("pilotHomeHub", "Pilot Home Hub"));
    headerDtos.add(new ReportHeaderDto("isAutoAllocated", "Is Auto Allocated?"));
    headerDtos.add(new ReportHeaderDto("isAutoAdhered", "Is Auto Adhered?"));
    headerDtos.add(new ReportHeaderDto("manualAllocationReason", "Manual Allocation Reason"));
    headerDtos.add(new ReportHeaderDto("breachedByName", "AA Breached By (Name)"));
    headerDtos.add(new ReportHeaderDto("breachedByEmpCode", "AA Breached By (Emp Code)"));

    return headerDtos;
  }

}
