/*
 * Holds one row of the cashbook deviation report, with the journey, trip, vehicle and vnt, one
 * expense with its approved and actual amounts, and the pilot it went to. The static getHeaderDto
 * gives one header per field, with keys equal to field names.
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
public class CashbookDeviationReport {

  Long journeyId;

  String tripCode;

  String vehicleNumber;

  Long vntId;

  Long expenseId;

  String expenseType;

  String expenseName;

  Double approvedAmount;

  Double actualAmount;

  String pilotName;

  String pilotEmpCode;

  String pilotHomePitstop;

  /**
   * Returns a new list of twelve headers in field declaration order. Each key must match its field
   * name exactly.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
    headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("vntId", "Vehicle node tracking"));
    headerDtos.add(new ReportHeaderDto("expenseId", "Expense Id"));
    headerDtos.add(new ReportHeaderDto("expenseType", "Expense Type"));
    headerDtos.add(new ReportHeaderDto("expenseName", "Expense Name"));
    headerDtos.add(new ReportHeaderDto("approvedAmount", "Approved Amount"));
    headerDtos.add(new ReportHeaderDto("actualAmount", "Actual Amount"));
    // The three pilot fields are labelled as "To User" columns, so their display labels differ in
    // wording from their field names.
    headerDtos.add(new ReportHeaderDto("pilotName", "To User (Name)"));
    headerDtos.add(new ReportHeaderDto("pilotEmpCode", "To User (Emp Code)"));
    headerDtos.add(new ReportHeaderDto("pilotHomePitstop", "To User (Home Pitstop)"));

    return headerDtos;
  }

}
