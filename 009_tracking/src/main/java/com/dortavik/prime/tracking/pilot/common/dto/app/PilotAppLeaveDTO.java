/*
 * Describes one pilot leave: its time span, remarks, leave type and reason. The day count reported
 * by getDays is worked out from the start and end times, not read from the stored days field.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class PilotAppLeaveDTO {
  private Long id;
  private DateTime startTime;
  private DateTime endTime;
  private String remarks;
  private int days;
  private LeaveType leaveType;
  private PilotLeaveReason leaveReason;

  /**
   * Jackson leaves this out of JSON; each call recomputes the count from startTime and endTime
   * through TimeUtilsPrime.
   */
  @JsonIgnore
  public int getDays() {
    return TimeUtilsPrime.getDays(this.startTime, this.endTime);
  }
}
