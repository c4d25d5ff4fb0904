/*
 * Turns a stored driving-behaviour event row into a DTO and can merge a second row into an
 * existing one. The factory fills only the timestamp that matches the row's status. The merge
 * method then fills the other timestamp from a later row, so a START row and an END row become one
 * record with both times.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.app.DrivingEventStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DrivingBehaviorEvent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DrivingBehaviourEventDto {

  private DrivingBehavior drivingBehavior;

  private DrivingEventStatus eventStatus;

  private DateTime eventStartTimestamp;

  private DateTime eventEndTimestamp;

  private Long drivingBehaviourEventId;

  /**
   * Example: an END row gives a null eventStartTimestamp and an eventEndTimestamp equal to the
   * row's timestamp. A status that is neither START nor END leaves both timestamps null.
   * drivingBehaviourEventId is never set here.
   */
  public static DrivingBehaviourEventDto getDrivingBehaviourEventDto(DrivingBehaviorEvent drivingBehaviorEvent) {
    return DrivingBehaviourEventDto.builder()
        .drivingBehavior(drivingBehaviorEvent.getDrivingBehavior())
        .eventStatus(drivingBehaviorEvent.getEventStatus())
        .eventStartTimestamp(DrivingEventStatus.START.equals(drivingBehaviorEvent.getEventStatus()) ? drivingBehaviorEvent.getEventTimestamp() : null)
        .eventEndTimestamp(DrivingEventStatus.END.equals(drivingBehaviorEvent.getEventStatus()) ? drivingBehaviorEvent.getEventTimestamp() : null)
        .build();
  }

  /**
   * Any status other than START, including null, writes the end timestamp. The DTO's eventStatus
   * is not updated, so it keeps the status of the row it was built from.
   */
  public static void mergeDrivingBehaviourEvents(DrivingBehaviourEventDto dbEventDto, DrivingBehaviorEvent dbEvent) {
    if (DrivingEventStatus.START.equals(dbEvent.getEventStatus())) {
      dbEventDto.setEventStartTimestamp(dbEvent.getEventTimestamp());
    } else {
      dbEventDto.setEventEndTimestamp(dbEvent.getEventTimestamp());
    }
  }
}
