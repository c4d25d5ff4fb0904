/*
 * Identifies a journey by its type and id, with a static equality check that treats null as
 * unequal.
 */
package com.dortavik.prime.tracking.pilot.common.interfaces;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

public interface IJourney {

  JourneyType getJourneyType();

  Long getJourneyId();

  static boolean equals(IJourney n1, IJourney n2) {
    if (n1 == null || n2 == null) {
      return false;
    }
    // A null journey id on n1 throws NullPointerException.
    return n1.getJourneyType() == n2.getJourneyType()
        && n1.getJourneyId().equals(n2.getJourneyId());
  }
}
