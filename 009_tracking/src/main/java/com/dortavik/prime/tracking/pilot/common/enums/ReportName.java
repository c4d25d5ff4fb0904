/*
 * Report names; CWH_NEAREST_HUB is the only constant declared here.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum ReportName {
  CWH_NEAREST_HUB
}
