/*
 * Carries the parameters for generating a named report over a time window, optionally narrowed by
 * hub ids, hub codes or cwh ids, with mail recipients and a download flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import com.dortavik.prime.tracking.pilot.common.enums.ReportName;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class GenericReportRequestDto {

    /**
     * Lombok's NonNull makes the generated setter throw NullPointerException on null, but the
     * implicit default constructor leaves this field null until it is set.
     */
    @NonNull
    private ReportName reportName;

    private DateTime startTime;

    private DateTime endTime;

    private List<Long> hubIds;

    private List<String> hubCodes;

    private List<Long> cwhIds;

    private List<String> mailId;

    private Boolean downloadFile;
}
