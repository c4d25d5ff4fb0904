// Stand-in for the maker's finance library: states of an export job (only the members this project calls).
package com.dortavik.finance.enums;

public enum ExportStatus {
  CREATED, RUNNING, COMPLETED, FAILED
}
