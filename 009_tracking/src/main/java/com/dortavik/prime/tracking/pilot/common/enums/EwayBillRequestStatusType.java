/*
 * Six e-way bill request states, ranging from blocker need to started, in progress, success or
 * failure.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum EwayBillRequestStatusType {
  NOT_REQUIERD_NON_BLOCKER,
  REQUIERD_BLOCKER,
  SUCCESS,
  FAILURE,
  STARTED,
  IN_PROGRESS
}
