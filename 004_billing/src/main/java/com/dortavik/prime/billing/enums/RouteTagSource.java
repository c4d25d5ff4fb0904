/*
 * Where a route tag came from: indent portal, auto retag or manual tagging.
 */
package com.dortavik.prime.billing.enums;

public enum RouteTagSource {
  INDENT_PORTAL,
  AUTO_RETAG,
  MANUAL_TAGGING
}
