/*
 * Represents one pilot duty row for a return-time report and lists that report's column headers.
 * Start and end times are preformatted strings, while the three durations stay numeric.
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
public class PilotReturnTimeReport {

    Long dutyId;
    String pilotName;
    String pilotEmpCode;
    String pilotHomePS;
    String dutyStartTime;
    String dutyEndTime;
    /**
     * dutyDuration, awayPSTime and cwhDetentionTime are hour values, as the "(in hours)" header
     * labels state.
     */
    Double dutyDuration;
    Double awayPSTime;
    Double cwhDetentionTime;

    /**
     * Returns a new list on each call, with entries in field declaration order. That order keeps
     * the columns aligned with the all-argument constructor's parameters, and each key spells a
     * field name exactly.
     */
    public static List<ReportHeaderDto> getHeaderDto() {
        List<ReportHeaderDto> headerDtos = new ArrayList<>();
        headerDtos.add(new ReportHeaderDto("dutyId", "Duty Id"));
        headerDtos.add(new ReportHeaderDto("pilotName", "Pilot Name"));
        headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Emp Code"));
        headerDtos.add(new ReportHeaderDto("pilotHomePS", "Pilot Home Pitstop"));
        headerDtos.add(new ReportHeaderDto("dutyStartTime", "Duty Start Time"));
        headerDtos.add(new ReportHeaderDto("dutyEndTime", "Duty End Time"));
        headerDtos.add(new ReportHeaderDto("dutyDuration", "Duty Duration (in hours)"));
        headerDtos.add(new ReportHeaderDto("awayPSTime", "Away PS Time (in hours)"));
        headerDtos.add(new ReportHeaderDto("cwhDetentionTime", "Detention Time (in hours)"));
        return headerDtos;
    }
}
