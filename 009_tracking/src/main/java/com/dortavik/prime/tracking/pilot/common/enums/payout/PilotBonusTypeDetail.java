/*
 * Detailed bonus types, each holding a fixed display label read through getTypeName.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

/**
 * typeName is the sentence form of the name.
 */
public enum PilotBonusTypeDetail {
  TRIP_BONUS("Trip bonus"),
  FESTIVAL_BONUS("Festival bonus"),
  DETENTION_LOADING_BONUS("Detention loading bonus"),
  DETENTION_UNLOADING_BONUS("Detention unloading bonus"),
  DETENTION_TOUCHING_BONUS("Detention touching bonus");

  /**
   * Final and set only by the constructor, so a label such as "Trip bonus" never changes at run
   * time.
   */
  private final String typeName;

  PilotBonusTypeDetail(String typeName) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }
}
