// Stand-in for the maker's athena utility library: driving behaviours reported by the telematics pipeline (only the members this project calls).
package com.dortavik.athena.utility.enums;

public enum DrivingBehavior {
  OVER_SPEEDING,
  VEHICLE_IDLING,
  HARSH_BRAKING,
  VOLATILITY
}
