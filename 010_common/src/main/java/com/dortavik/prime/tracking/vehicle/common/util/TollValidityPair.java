/*
 * Value object pairing a toll validity target type with its target code, built directly or copied
 * from a TollExpense, whose equals and hashCode cover both fields.
 */
package com.dortavik.prime.tracking.vehicle.common.util;

import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityTargetType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;

public class TollValidityPair {
  /**
   * Fields are package-private and not final; changing one while a pair is in a hash-based
   * collection breaks lookup, since equals and hashCode read both.
   */
  TollValidityTargetType tollValidityTargetType;
  String tollValidityTargetCode;

  public TollValidityPair(TollValidityTargetType tollValidityTargetType,
                          String tollValidityTargetCode) {
    this.tollValidityTargetType = tollValidityTargetType;
    this.tollValidityTargetCode = tollValidityTargetCode;
  }

  /**
   * Copies both values once, so later changes to the expense do not reach this pair.
   */
  public TollValidityPair(TollExpense tollExpense) {
    this.tollValidityTargetType = tollExpense.getTollValidityTargetType();
    this.tollValidityTargetCode = tollExpense.getTollValidityTargetCode();
  }

  @Override
  public String toString() {
    return "TollValidityPair{" +
        "tollValidityTargetType=" + tollValidityTargetType +
        ", tollValidityTargetCode='" + tollValidityTargetCode + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TollValidityPair that = (TollValidityPair) o;

    // Enum constants are compared by identity; two null types count as equal.
    if (tollValidityTargetType != that.tollValidityTargetType) {
      return false;
    }
    return tollValidityTargetCode != null ? tollValidityTargetCode.equals(that.tollValidityTargetCode) : that.tollValidityTargetCode == null;
  }

  @Override
  public int hashCode() {
    int result = tollValidityTargetType != null ? tollValidityTargetType.hashCode() : 0;
    // Null fields hash as 0, matching equals; two null fields give 31*0+0 = 0.
    result = 31 * result + (tollValidityTargetCode != null ? tollValidityTargetCode.hashCode() : 0);
    return result;
  }
}
