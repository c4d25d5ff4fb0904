/*
 * Lists the sources an entry can come from; PILOT_APP is the only constant.
 */
package com.dortavik.prime.tracking.pilot.common;

public enum Source {
  PILOT_APP
}
