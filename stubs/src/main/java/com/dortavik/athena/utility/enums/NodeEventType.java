// Stand-in for the maker's athena utility library: node event types of a vehicle (only the members this project calls).
package com.dortavik.athena.utility.enums;

public enum NodeEventType {
  NODE_IN,
  NODE_OUT,
  STOPPED
}
