/*
 * Enumerates change-log entry kinds; only one constant is declared.
 */
package com.dortavik.prime.billing.enums.ChangeLog;

public enum ChangeLogType {
  NOTE
}
