/*
 * Names eleven tyre positions with readable labels and offers three fixed layouts as lists of
 * constant names. Each layout lists the front pair first and ends with STP. The two seven-tyre
 * layouts differ only in using the D pairs or the R pairs, and the eleven-tyre layout holds both.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

import java.util.Arrays;
import java.util.List;

public enum TyrePosition {
  FR("FRONT RIGHT"),
  FL("FRONT LEFT"),
  DRO("DRIVE RIGHT OUTER"),
  DRI("DRIVE RIGHT INNER"),
  DLO("DRIVE LEFT OUTER"),
  DLI("DRIVE LEFT INNER"),
  RRO("REAR RIGHT OUTER"),
  RRI("REAR RIGHT INNER"),
  RLO("REAR LEFT OUTER"),
  RLI("REAR LEFT INNER"),
  STP("STEPNEY")
  ;

  private String text;

  TyrePosition(String s) {
    text = s;
  }

  /**
   * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException;
   * a new list is built on each call.
   */
  public static List<String> fetchSevenTyreVehicleLayoutType1() {
    return Arrays.asList(
        FR.name(), FL.name(), DRO.name(), DRI.name(), DLO.name(), DLI.name(), STP.name());
  }

  public static List<String> fetchSevenTyreVehicleLayoutType2() {
    return Arrays.asList(
        FR.name(), FL.name(), RRO.name(), RRI.name(), RLO.name(), RLI.name(), STP.name());
  }

  public static List<String> fetchElevenTyreVehicleLayout() {
    return Arrays.asList(
        FR.name(), FL.name(), DRO.name(), DRI.name(), DLO.name(), DLI.name(), RRO.name(),
        RRI.name(), RLO.name(), RLI.name(), STP.name());
  }

  /**
   * Returns the readable label; for example DRO gives "DRIVE RIGHT OUTER", while name() gives
   * "DRO".
   */
  public String getText() {
    return this.text;
  }
}
