// Stand-in for the maker's finance library: finance components a log entry can be about (only the members this project calls).
package com.dortavik.finance.enums;

public enum Component {
  TRIP
}
