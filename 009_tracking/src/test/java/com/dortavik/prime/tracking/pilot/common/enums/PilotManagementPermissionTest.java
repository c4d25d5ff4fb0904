/*
 * Checks two pilot management permissions through their validate method. Temp pilot allocation is
 * checked against two sets of pilot ids and a map of which ids are temporary. Timed allocation is
 * checked against an ETD, the current time and a buffer. Each case starts from metadata with an
 * empty permission map, so the permission is absent until a test puts it in.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.dto.PilotManagementMetadata;
import com.dortavik.prime.tracking.pilot.common.pojo.AllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.pojo.TimedAllocationValidationContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.joda.time.DateTime;
import org.junit.Test;

public class PilotManagementPermissionTest {

  /** Adding a temp pilot needs the permission; keeping the same pilots does not. */
  @Test
  public void tempPilotAllocationNeedsPermission() {
    PilotManagementMetadata metadata = new PilotManagementMetadata(UserSsoGroup.UNKNOWN, 1L,
        new HashMap<>());
    // Pilot 7 is marked temporary, which brings it under this permission.
    Map<Long, Boolean> isTemp = Collections.singletonMap(7L, true);
    // With 7 in the first set only, the temp pilot counts as added, so the check fails while the
    // permission is absent.
    assertFalse(PilotManagementPermission.TEMP_PILOT_ALLOCATION.validate(
        new AllocationValidationContext(metadata, new HashSet<>(Collections.singletonList(7L)),
            new HashSet<>(), isTemp)));
    assertTrue(PilotManagementPermission.TEMP_PILOT_ALLOCATION.validate(
        new AllocationValidationContext(metadata, new HashSet<>(Collections.singletonList(7L)),
            new HashSet<>(Collections.singletonList(7L)), isTemp)));
    // Granting the permission turns the same adding case from refused to allowed.
    metadata.getPermissionMap().put(PilotManagementPermission.TEMP_PILOT_ALLOCATION, true);
    assertTrue(PilotManagementPermission.TEMP_PILOT_ALLOCATION.validate(
        new AllocationValidationContext(metadata, new HashSet<>(Collections.singletonList(7L)),
            new HashSet<>(), isTemp)));
  }

  /** Without the permission, manual allocation is only allowed within the buffer of the ETD. */
  @Test
  public void timedAllocationOutsideBufferIsRefused() {
    PilotManagementMetadata metadata = new PilotManagementMetadata(UserSsoGroup.UNKNOWN, 1L,
        new HashMap<>());
    DateTime now = new DateTime(2021, 3, 1, 12, 0);
    // Buffer in millis: 2 × 3600 × 1000 = 7,200,000, that is two hours.
    long twoHours = 2 * 3600 * 1000L;
    // An ETD one hour after now lies inside the two-hour buffer, so it passes without the
    // permission.
    assertTrue(PilotManagementPermission.TIMED_ALLOCATION.validate(
        new TimedAllocationValidationContext(metadata, false, now.plusHours(1), now, twoHours)));
    // Five hours ahead lies outside the two-hour buffer, so the same call is refused.
    assertFalse(PilotManagementPermission.TIMED_ALLOCATION.validate(
        new TimedAllocationValidationContext(metadata, false, now.plusHours(5), now, twoHours)));
  }
}
