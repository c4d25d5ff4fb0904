/*
 * Change kinds for an activity: reset, creation, deletion and update, without fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums.activity;

public enum ActivityAction {
  RESET,
  CREATION,
  DELETION,
  UPDATE
}
