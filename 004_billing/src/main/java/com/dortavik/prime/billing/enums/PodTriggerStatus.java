/*
 * Progress states of a POD trigger: created, running, completed or task created.
 */
package com.dortavik.prime.billing.enums;

public enum PodTriggerStatus {
  CREATED,
  RUNNING,
  COMPLETED,
  TASK_CREATED
}
