// Stand-in for the maker's finance library: states of a component retag (only the members this project calls).
package com.dortavik.finance.enums;

public enum ComponentRetagStatus {
  CREATED, SUCCESS, FAILED
}
