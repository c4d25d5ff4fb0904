/*
 * Screen types; KHARCHA_LOG is the only constant declared here.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum ScreenTypes {
  KHARCHA_LOG
}
