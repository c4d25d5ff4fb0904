/*
 * Holds one row of a placement assurance report for each journey, comparing planned and actual
 * placement times alongside the delay, driving pilot and reason. Lombok supplies accessors and
 * both constructors, and getHeaderDto lists column keys and labels in the order the fields are
 * declared.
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
public class PlacementAssuranceReport {
  
  Long journeyId;
  String clientCode;
  String tripCode;
  String hubCode;
  String cwhCode;
  String vehicleNumber;
  String placementTime;
  String placedTime;
  /**
   * The delay is a Double whose column label gives minutes; this class does not derive it from the
   * two time strings.
   */
  Double placementDelay;
  String drivingPilotName;
  String drivingPilotEmpCode;
  String drivingPilotHomeHub;
  String delayReason;
  
  /**
   * Builds a new list on each call. hubCode is shown as Pitstop and placedTime as Actual Placement
   * Time.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
    headerDtos.add(new ReportHeaderDto("clientCode", "Client"));
    headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
    headerDtos.add(new ReportHeaderDto("hubCode", "Pitstop"));
    headerDtos.add(new ReportHeaderDto("cwhCode", "CWH"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("placementTime", "Placement Time"));
    headerDtos.add(new ReportHeaderDto("placedTime", "Actual Placement Time"));
    headerDtos.add(new ReportHeaderDto("placementDelay", "Placement Delay (in minutes)"));
    headerDtos.add(new ReportHeaderDto("drivingPilotName", "Pilot Name"));
    headerDtos.add(new ReportHeaderDto("drivingPilotEmpCode", "Pilot Emp Code"));
    headerDtos.add(new ReportHeaderDto("drivingPilotHomeHub", "Pilot Home Hub"));
    headerDtos.add(new ReportHeaderDto("delayReason", "Reasons (if any)"));
    return headerDtos;
  }
}
