// Stand-in for the maker's finance library: states of an import (only the members this project calls).
package com.dortavik.finance.enums;

public enum ImportStatus {
  RUNNING, COMPLETED, FAILED
}
