/*
 * Describes one row of a stoppage report, with times as String and duration as Double instead of
 * the Long values used in UnsDto. The static getHeaderDto builds the header list for these rows.
 * Each entry pairs a string equal to a field name of this class with a label, in the order the
 * entries are added.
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
public class UnsReport {

  Long dutyId;
  String pilotName;
  String pilotEmpCode;
  String pilotHomeHub;
  String vehicleNumber;
  String startHub;
  String endHub;
  Long vntId;
  Long stoppageId;
  String stoppageStartTime;
  String stoppageEndTime;
  String location;
  Double latitude;
  Double longitude;
  Double duration;
  String reason;

  /**
   * Builds a new list of fourteen entries on each call, so callers may change it freely; dutyId
   * and pilotHomeHub have no entry.
   */
  public static List<ReportHeaderDto> getHeaderDto(){
    List<ReportHeaderDto> headerDtos = new ArrayList<>();

    headerDtos.add(new ReportHeaderDto("pilotName", "Pilot Name"));
    headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Emp Code"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("startHub", "Start Node"));
    headerDtos.add(new ReportHeaderDto("endHub", "End Node"));
    headerDtos.add(new ReportHeaderDto("vntId", "Vehicle Node Tracking"));
    headerDtos.add(new ReportHeaderDto("stoppageId", "Stoppage Id"));
    headerDtos.add(new ReportHeaderDto("stoppageStartTime", "UNS start time"));
    headerDtos.add(new ReportHeaderDto("stoppageEndTime", "UNS end time"));
    headerDtos.add(new ReportHeaderDto("location", "Location"));
    headerDtos.add(new ReportHeaderDto("latitude", "Latitude"));
    headerDtos.add(new ReportHeaderDto("longitude", "Longitude"));
    // The label says minutes, so code that fills duration has to supply minutes.
    headerDtos.add(new ReportHeaderDto("duration", "Duration of stoppage (in minutes)"));
    headerDtos.add(new ReportHeaderDto("reason", "Reason for stoppage"));

    return headerDtos;
  }

}
