// Stand-in for the maker's finance library: states of a scheduled task (only the members this project calls).
package com.dortavik.finance.enums;

public enum TaskStatus {
  SCHEDULED, RUNNING, COMPLETED, FAILED
}
