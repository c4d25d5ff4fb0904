/*
 * Carries the start and end times of a node visit as four pairs of Joda DateTime values: manual,
 * actual, pilot and pse. Each actual time also records the trigger source that set it, and fields
 * are protected, so subclasses can read them directly.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Getter
@FieldDefaults(level = AccessLevel.PROTECTED)
@Builder
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NodeInOutInfoDto {

  DateTime manualStartTime;
  DateTime manualEndTime;
  DateTime actualStartTime;
  DateTime actualEndTime;
  HistoryTriggerSource actualStartTimeSource;
  HistoryTriggerSource actualEndTimeSource;
  DateTime pilotStartTime;
  DateTime pilotEndTime;
  DateTime pseStartTime;
  DateTime pseEndTime;
}
