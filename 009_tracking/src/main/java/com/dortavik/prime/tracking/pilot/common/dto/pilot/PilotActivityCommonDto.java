/*
 * Records one pilot activity: its id, the pilot, start and end nodes, its status, actual start and
 * end times and an expected start time. The pilot is held as a full BasicPilotInfoDTO instead of
 * an id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "id", "pilot", "startNode",
    "endNode", "activityStatus", "actualStartTimestamp", "actualEndTimestamp",
    "expectedStartTimestamp" })))
@NoArgsConstructor
@ToString
public class PilotActivityCommonDto {

  private Long id;

  // A toString of this object also prints this pilot's toString, which includes PilotDto's fields.
  private BasicPilotInfoDTO pilot;

  private NodeDto startNode;

  private NodeDto endNode;

  private ActivityStatus activityStatus;

  private DateTime actualStartTimestamp;

  private DateTime actualEndTimestamp;

  private DateTime expectedStartTimestamp;

}
