package com.dortavik.prime.tracking.common.dto.events;

/**
 * Jackson writes these by name by default, so renaming a constant stops older messages carrying it
 * from being read.
 */
public enum PrimeEventType {
  // Pilot events
  PILOT_EVENT_VEHICLE_START,
  PILOT_EVENT_VEHICLE_STOP,

  // Trip events
  TRIP_EVENT_TRIP_DELETE,
  TRIP_EVENT_TRIP_CREATE,
  TRIP_EVENT_VEHICLE_CHANGE,
  TRIP_EVENT_ROUTE_CHANGE,
  TRIP_EVENT_TRIP_PLACE,
  TRIP_EVENT_TRIP_REOPEN,
  TRIP_EVENT_PLACEMENT_TIME_CHANGE,
  TRIP_EVENT_TRIP_START,
  TRIP_EVENT_TRIP_END,

  // Vehicle events
  VEHICLE_EVENT_NODE_IN,
  VEHICLE_EVENT_NODE_OUT,
  VEHICLE_EVENT_ETA,

  //Driving Behavior Events
  DRIVING_BEHAVIOR_EVENT,

  // Ticket and handover events
  TICKET_CREATION_EVENT,
  HANDOVER_COMPLETION_EVENT;
}
