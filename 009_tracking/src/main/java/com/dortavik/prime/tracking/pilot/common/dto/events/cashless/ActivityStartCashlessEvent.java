/*
 * Message sent when an activity starts within a duty, carrying the start and end nodes. It is
 * built through the builder or the package-private constructor, since there is no no-arg
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.cashless;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * ConstructorProperties lets Jackson map JSON properties to constructor arguments by name; the
 * listed names must follow field declaration order.
 */
@Getter
@Setter
@Builder
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__({@ConstructorProperties({"dutyId", "pilotId",
        "activityId", "vehicleNumber", "startVntId", "startNode", "endNode"})}))
public class ActivityStartCashlessEvent {
  Long dutyId;
  Long pilotId;
  Long activityId;
  String vehicleNumber;
  Long startVntId;
  NodeDto startNode;
  NodeDto endNode;
}
