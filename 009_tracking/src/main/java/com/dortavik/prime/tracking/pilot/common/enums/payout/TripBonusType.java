/*
 * Enumerates the kinds of trip bonus, each carrying a fixed human-readable label exposed through
 * getTypeName.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum TripBonusType {

  TRIP_BONUS("Trip Bonus"),
  FESTIVAL_BONUS("Festival Bonus"),
  TOUCHING_CWH_BONUS("Touching CWH Bonus"),
  DETENTION_LOADING_BONUS("Loading Detention Bonus"),
  DETENTION_UNLOADING_BONUS("Unloading Detention Bonus");

  /**
   * Assigned only by the constructor, from each constant's label.
   */
  private String typeName;

  TripBonusType(String name){
    this.typeName = name;
  }

  public String getTypeName(){
    return this.typeName;
  }

}
