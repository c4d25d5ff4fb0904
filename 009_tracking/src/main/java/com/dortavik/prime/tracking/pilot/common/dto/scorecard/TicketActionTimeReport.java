/*
 * Holds one row of a report that times the first action on a ticket at a pit stop, from generation
 * time to first action, and records who took it. getHeaderDto lists a key and display label for
 * each of the eleven fields in declaration order. Lombok adds the accessors and both constructors.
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
public class TicketActionTimeReport {

  Long journeyId;
  String tripCode;
  String vehicleNumber;
  Long vntId;
  String hubCode;
  String ticketType;
  String ticketGenerationTime;
  String firstActionTime;
  String firstActionBy;
  String reason;
  /**
   * The header labels this as minutes taken for the first action. It is a boxed Double, so it can
   * be null when unset.
   */
  Double actionDuration;

  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
    headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
    headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
    headerDtos.add(new ReportHeaderDto("vntId", "Vehicle Node Tracking"));
    headerDtos.add(new ReportHeaderDto("hubCode", "Pitstop"));
    headerDtos.add(new ReportHeaderDto("ticketType", "Ticket Type"));
    headerDtos.add(new ReportHeaderDto("ticketGenerationTime", "Ticket Generation Time"));
    headerDtos.add(new ReportHeaderDto("firstActionTime", "First Action Time"));
    headerDtos.add(new ReportHeaderDto("firstActionBy", "First Action By"));
    headerDtos.add(new ReportHeaderDto("reason", "PSWT reason"));
    headerDtos.add(new ReportHeaderDto("actionDuration", "Time taken for first action (in minutes)"));
    return headerDtos;
  }
}
