/*
 * Names four kinds of node event, from ADDITION through ACTIVATION, as plain constants.
 */
package com.dortavik.prime.dataportal.common.enums;

public enum NodeEvent {
  ADDITION,
  LAT_LNG_UPDATE,
  DELETION,
  ACTIVATION;
}
