/*
 * Holds one row of a pilot survey notification report and its column headers. Every timestamp and
 * the survey answer are strings here, unlike the Long times and Boolean answer in
 * NotificationHistoryDto, so a row holds text that is already formatted.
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
public class PilotSatisfactionReport {

    Long notificationId;
    String pilotName;
    String pilotEmpCode;
    String pilotHomePS;
    String sentTimestamp;
    String deliveredTimestamp;
    String openedTimestamp;
    /**
     * Holds the answer as text; NotificationHistoryDto keeps it as a Boolean, so a conversion sits
     * between the two.
     */
    String surveyAnswer;
    String topic;
    String title;

    /**
     * Creates a new list of ten entries per call, in the same order as the fields above. Each key
     * spells a field name exactly, so renaming a field means changing its key string here as well.
     */
    public static List<ReportHeaderDto> getHeaderDto() {
        List<ReportHeaderDto> headerDtos = new ArrayList<>();
        headerDtos.add(new ReportHeaderDto("notificationId", "Notification Id"));
        headerDtos.add(new ReportHeaderDto("pilotName", "PilotName"));
        headerDtos.add(new ReportHeaderDto("pilotEmpCode", "Pilot Emp Code"));
        headerDtos.add(new ReportHeaderDto("pilotHomePS", "Pilot Home Pitstop"));
        headerDtos.add(new ReportHeaderDto("sentTimestamp", "Notification Sent Time"));
        headerDtos.add(new ReportHeaderDto("deliveredTimestamp", "Notification Delivered Time"));
        headerDtos.add(new ReportHeaderDto("openedTimestamp", "Notification Opened Time"));
        headerDtos.add(new ReportHeaderDto("surveyAnswer", "Answer"));
        headerDtos.add(new ReportHeaderDto("topic", "Topic"));
        headerDtos.add(new ReportHeaderDto("title", "Title"));
        return headerDtos;
    }

}
