/*
 * Two-string payload pairing a pilot driving-behaviour value with a message. Its fields are
 * package-private, but Lombok generates accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PilotDrivingNotificationDto {
  String pilotDrivingBehavior;
  String message;
}
