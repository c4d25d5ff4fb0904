/*
 * Checks that two new, unsaved PilotActivity objects stay distinct in a HashSet, so equality does
 * not merge them while their fields are unset.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.activity;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PilotActivityTest {

  @Test
  public void unsavedActivitiesCanBeCollectedInASet() {
    Set<PilotActivity> activities = new HashSet<>();
    activities.add(new PilotActivity());
    activities.add(new PilotActivity());

    assertEquals(2, activities.size());
  }
}
