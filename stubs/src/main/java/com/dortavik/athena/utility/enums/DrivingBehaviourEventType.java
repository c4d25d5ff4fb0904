// Stand-in for the maker's athena utility library: phase of a driving behaviour event (used here as a field type only).
package com.dortavik.athena.utility.enums;

public enum DrivingBehaviourEventType {
  START,
  END
}
