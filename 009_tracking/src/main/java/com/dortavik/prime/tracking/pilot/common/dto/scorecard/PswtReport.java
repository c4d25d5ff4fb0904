/*
 * Holds one row of a pit-stop wait report, and getHeaderDto gives a key and display label for each
 * of its fourteen fields in the same order the fields are declared. The Lombok annotations add
 * getters, setters, an empty constructor and one that takes all fourteen fields in declaration
 * order, so reordering the fields changes that constructor's argument order.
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
public class PswtReport {

  Long journeyId;
  String tripCode;
  Long vntId;
  String vehicleNumber;
  String hubCode;
  /**
   * The header for this field labels the value as minutes.
   */
  Double pitStopHold;
  String arrivalTime;
  String departureTime;
  String waitingReason;
  String pilotName;
  String pilotEmpCode;
  String pilotHomeHub;
  String pseName;
  String pseEmpCode;

  /**
   * A fresh list is built on every call, so a caller may change it without affecting other
   * callers. The keys are literal strings, so renaming a field does not update them.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
    headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
    headerDtos.add(new ReportHeaderDto("vntId", "Vehicle Node Tracking"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("hubCode", "Pitstop"));
    headerDtos.add(new ReportHeaderDto("pitStopHold", "Pitstop wait time (in minutes)"));
    headerDtos.add(new ReportHeaderDto("arrivalTime", "Arrival Time"));
    headerDtos.add(new ReportHeaderDto("departureTime", "Departure Time"));
    headerDtos.add(new ReportHeaderDto("waitingReason", "Reason for delay"));
    headerDtos.add(new ReportHeaderDto("pilotName", "Pilot Name"));
    headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Employee Code"));
    headerDtos.add(new ReportHeaderDto("pilotHomeHub", "Pilot Home Hub"));
    headerDtos.add(new ReportHeaderDto("pseName", "PSE Name"));
    headerDtos.add(new ReportHeaderDto("pseEmpCode", "PSE Employee Code"));
    return headerDtos;
  }
}
