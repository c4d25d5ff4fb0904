/*
 * Holds one row of a per-journey client warehouse detention report and supplies that report's
 * ordered column headers. Lombok generates accessors and the empty and all-field constructors.
 * Times are preformatted strings, and only the detention duration stays numeric, in hours
 * according to its label.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DetentionReport {

    /**
     * The Lombok all-argument constructor takes its parameters in this declaration order, so
     * reordering these fields changes that constructor's signature.
     */
    Long journeyId;
    String tripCode;
    String clientCode;
    String vehicleNumber;
    String hubCode;
    String cwhCode;
    String cwhReachTime;
    String cwhLeftTime;
    String pilotName;
    String pilotEmpCode;
    String pilotHomeHub;
    Double detentionTime;

    /**
     * Builds a fresh list on each call, and each entry pairs a field name of this class with its
     * column label. Column order differs from field order: detentionTime follows cwhLeftTime, and
     * pilotHomeHub comes before pilotEmpCode.
     */
    public static List<ReportHeaderDto> getHeaderDto() {
        List<ReportHeaderDto> headerDtos = new ArrayList<>();
        headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
        headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
        headerDtos.add(new ReportHeaderDto("clientCode", "Client Code"));
        headerDtos.add(new ReportHeaderDto("vehicleNumber", "Vehicle Number"));
        headerDtos.add(new ReportHeaderDto("hubCode", "Pitstop"));
        headerDtos.add(new ReportHeaderDto("cwhCode", "Client Warehouse"));
        headerDtos.add(new ReportHeaderDto("cwhReachTime", "CWH Reached Time"));
        headerDtos.add(new ReportHeaderDto("cwhLeftTime", "CWH Left Time"));
        headerDtos.add(new ReportHeaderDto("detentionTime", "Detention time (in hours)"));
        headerDtos.add(new ReportHeaderDto("pilotName", "Pilot Details (Name)"));
        headerDtos.add(new ReportHeaderDto("pilotHomeHub", "Pilot Details (Home Hub)"));
        headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Details (Emp Code)"));
        return headerDtos;
    }
}
