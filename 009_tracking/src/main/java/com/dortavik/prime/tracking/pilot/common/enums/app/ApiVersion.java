/*
 * API versions; V1 is the only constant declared, with no fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum ApiVersion {
  V1
}
