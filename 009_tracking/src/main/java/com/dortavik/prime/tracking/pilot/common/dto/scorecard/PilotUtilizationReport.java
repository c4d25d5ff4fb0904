/*
 * Holds one row of a pilot utilization report: duty and trip ids, pilot, vehicle, route, trip
 * times and three distances. Lombok supplies accessors and both constructors, and getHeaderDto
 * lists column keys and labels in the order the fields are declared.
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
@AllArgsConstructor
@NoArgsConstructor
public class PilotUtilizationReport {
  /**
   * The all-argument constructor takes these fields positionally in this declaration order.
   */
  Long dutyId;
  Long tripId;
  String pilotName;
  String pilotEmpCode;
  String pilotHomeHub;
  String vehicleNumber;
  String fromNode;
  String toNode;
  String tripStartTime;
  String tripEndTime;
  String tripType;
  /**
   * The distances are nullable Doubles whose header labels state kilometres; nothing here converts
   * units.
   */
  Double distanceCoveredInTrip;
  Double sectionalDistance;
  Double weightedDistance;
  
  /**
   * Returns a new list on each call. Each key repeats a field name, and fromNode and toNode are
   * labelled Start Node and End Node.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("dutyId", "Duty Id"));
    headerDtos.add(new ReportHeaderDto("tripId", "Trip Id"));
    headerDtos.add(new ReportHeaderDto("pilotName", "Pilot Name"));
    headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Emp Code"));
    headerDtos.add(new ReportHeaderDto("pilotHomeHub", "Pilot Home Hub"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("fromNode", "Start Node"));
    headerDtos.add(new ReportHeaderDto("toNode", "End Node"));
    headerDtos.add(new ReportHeaderDto("tripStartTime", "Trip Start Time"));
    headerDtos.add(new ReportHeaderDto("tripEndTime", "Trip End Time"));
    headerDtos.add(new ReportHeaderDto("tripType", "Trip Type"));
    headerDtos.add(new ReportHeaderDto("distanceCoveredInTrip", "Distance covered in trip (in kms)"));
    headerDtos.add(new ReportHeaderDto("sectionalDistance", "Sectional Distance (in kms)"));
    headerDtos.add(new ReportHeaderDto("weightedDistance", "Weighted Distance (in kms)"));
    return headerDtos;
  }
}
