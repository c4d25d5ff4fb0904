/*
 * Three policy enrollment states: in progress, enrolled or declined.
 */
package com.dortavik.prime.tracking.pilot.common.enums.engagement;

public enum PolicyEnrollmentStatus {
  IN_PROGRESS,
  ENROLLED,
  DECLINED
}
