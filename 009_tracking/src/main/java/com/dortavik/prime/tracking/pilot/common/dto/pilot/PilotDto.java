/*
 * Adds a pilot's scheduling and duty state to the user data: availability, allocation and call
 * timestamps, rest time, missed-action details, the start, end and current nodes, vehicle and
 * arrival details, role and trip start. The fields are protected, so subclasses can read them
 * directly. Lombok's toString also prints the UserDto part. The all-args constructor covers only
 * the fields declared here, not those inherited from UserDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.ArrivingFrom;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityActionMissedType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class PilotDto extends UserDto {
  protected DateTime availableSinceTimeStamp;
  protected DateTime notAcceptedSinceTimeStamp;
  protected DateTime nextAvailableTimeStamp;
  protected DateTime arrivingInTimeStamp;
  /**
   * Holds milliseconds, so 8 rest hours is stored as 28,800,000.
   */
  protected Long restHoursInMillis;
  protected DateTime allocatedTimeStamp;
  protected DateTime expectedActionTime;
  protected Long missedActivityId;
  protected ActivityActionMissedType actionMissedType;
  protected DateTime pendingSinceTimestamp;
  protected DateTime previousCallTimestamp;
  protected DateTime nextCallTimestamp;
  protected DateTime intitalNAT;
  protected NodeDto startNode;
  protected NodeDto endNode;
  protected String vehicleNumber;
  protected DateTime vehicleInTimestamp;
  protected NodeDto currentNode;
  protected DateTime lastDutyCompletionTimeStamp;
  protected ArrivingFrom arrivingFrom;
  protected String arrivingFromNode;
  protected DateTime dutyCreationTimestamp;
  protected PilotRole pilotRole;
  protected DateTime tripStartTime;
  /**
   * Boxed, so it can be null as well as true or false.
   */
  protected Boolean leaveStartsInFuture;
}
