// Stand-in for the maker's athena utility library: status of a node event (only the members this project calls).
package com.dortavik.athena.utility.enums;

public enum NodeEventStatus {
  NEW
}
