// Stand-in for the maker's utils library: the display name of a vehicle type built from its
// specification (only the members this project calls).
package com.dortavik.utils.businessrule;

import java.util.ArrayList;
import java.util.List;

public final class DisplayUtil {

  private DisplayUtil() {
  }

  /** For example 32, "TATA", "MXL", "CLOSED", 15.0 gives "32 FT MXL CLOSED 15 T (TATA)". */
  public static String getDisplayVehicleType(Integer length, String manufacturer, String axleType,
      String containerType, Float ladenWeightInTon) {
    List<String> parts = new ArrayList<>();
    if (length != null) {
      parts.add(length + " FT");
    }
    if (axleType != null && !axleType.trim().isEmpty()) {
      parts.add(axleType.trim());
    }
    if (containerType != null && !containerType.trim().isEmpty()) {
      parts.add(containerType.trim());
    }
    if (ladenWeightInTon != null) {
      float w = ladenWeightInTon;
      parts.add((w == Math.rint(w) ? String.valueOf((long) w) : String.valueOf(w)) + " T");
    }
    if (manufacturer != null && !manufacturer.trim().isEmpty()) {
      parts.add("(" + manufacturer.trim() + ")");
    }
    return String.join(" ", parts);
  }
}
