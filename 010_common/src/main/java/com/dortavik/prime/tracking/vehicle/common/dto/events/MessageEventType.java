/*
 * Lists the message event types; VEHICLE_EVENT is the only constant.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.events;

public enum MessageEventType {
  VEHICLE_EVENT;
}
