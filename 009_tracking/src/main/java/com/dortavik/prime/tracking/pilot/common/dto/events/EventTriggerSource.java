/*
 * Names the sources an event can be triggered from.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

public enum EventTriggerSource {
  PITSTOP,
  PRIME_PANEL,
  PRIME_PANEL_CHANGEOVER,
  CASHBOOK,
  CASHBOOK_MISSED_TXN
}
