// Stand-in for the maker's athena utility library: the kinds of node a route stops at (only the
// constants this project uses).
package com.dortavik.athena.utility.enums;

public enum NodeType {
  PITSTOP,
  CLIENT_WAREHOUSE,
  FUEL_PUMP,
  WORKSHOP,
  UNS
}
