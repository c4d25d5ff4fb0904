/*
 * Holds one pilot duty's reporting-timeliness record, with Joda DateTime stamps from duty dispatch
 * through confirmation, expected and actual reporting, to completion, plus a late-minutes figure;
 * Lombok generates accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class OnTimeReportingRatingDetailsDto extends BaseRatingDetailsDto {

  private String empCode;
  private Long pilotDutyId;
  private String reportingNodeCode;
  /**
   * Boxed Boolean, so null (no verdict set) stays distinct from false.
   */
  private Boolean onTimeReported;
  private DateTime dutySentTime;
  private DateTime reportingConfirmedTimestamp;
  private DateTime expectedReportTimestamp;
  private DateTime actualReportTimestamp;
  private Double lateMins;
  private DateTime actualCompletionTimestamp;

}
