/*
 * Holds one row of a route-sequence violation report: who added an entry, from which hub, why, and
 * with what status. getHeaderDto gives a key and display label for each field. The Lombok all-args
 * constructor takes the eleven fields in declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RouteSequenceViolationReport {

  Long journeyId;
  String tripCode;
  String vehicleNumber;
  Long vntId;
  String createdTime;
  Long createdBy;
  String createdByEmpCode;
  String hubCode;
  String createdByHubCode;
  String manualAdditionReason;
  String manualAdditionStatus;

  /**
   * Returns a new list on each call. The entries are not in field order: hubCode comes fifth,
   * ahead of createdTime, although it is the eighth field. The header order therefore differs from
   * the constructor's argument order.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
    headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("vntId", "Vehicle Node Tracking"));
    headerDtos.add(new ReportHeaderDto("hubCode", "Pitstop"));
    headerDtos.add(new ReportHeaderDto("createdTime", "Created Time"));
    headerDtos.add(new ReportHeaderDto("createdBy", "Created By"));
    headerDtos.add(new ReportHeaderDto("createdByEmpCode", "Created By (Emp Code)"));
    headerDtos.add(new ReportHeaderDto("createdByHubCode", "Created By (Hub Code)"));
    headerDtos.add(new ReportHeaderDto("manualAdditionReason", "Manual Addition Reason"));
    headerDtos.add(new ReportHeaderDto("manualAdditionStatus", "Addition Status (Before/during/after trip)"));
    return headerDtos;
  }
}
