/*
 * Tests status updates of trip bonuses by id. An allowed change sets the new status and the
 * updater on the bonus and saves it. A refused change leaves the status as it was and saves
 * nothing. Each test calls bonusIn first, which wires the shared repository mock and a real
 * transaction service into the service and stubs findAllById to return one bonus. Each result
 * pair's value ends in ":true" or ":false" to report the outcome.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.TripBonusRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.impl.PilotPayoutTransactionServiceImpl;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** A bonus moves only along the approval chain (or to HOLD before finance approval). */
public class TripBonusStatusChangeTest {

  private final TripBonusRepository repository = mock(TripBonusRepository.class);
  private final TripBonusServiceImpl service = new TripBonusServiceImpl();

  /**
   * Must run before each updateTripBonusStatus call, because it both injects the fields and sets
   * the repository stub. The trip, festival and CWH touching amounts are set to 100, 0 and 0, so
   * none of them is null.
   */
  private TripBonus bonusIn(PilotPayoutStatus status) {
    TripBonus bonus = new TripBonus();
    bonus.setId(5L);
    bonus.setStatus(status);
    bonus.setTripBonusAmount(100);
    bonus.setFestivalBonusAmount(0);
    bonus.setCwhTouchingAmount(0);
    ReflectionTestUtils.setField(service, "tripBonusRepository", repository);
    // A real PilotPayoutTransactionServiceImpl is injected, not a mock, and none of its own
    // dependencies are set.
    ReflectionTestUtils.setField(service, "pilotPayoutTransactionService", new PilotPayoutTransactionServiceImpl());
    // any() matches whatever id list is passed, so bonus 5 is returned however the ids are given.
    when(repository.findAllById(any())).thenReturn(Collections.singletonList(bonus));
    return bonus;
  }

  @Test
  public void approvingANewBonusMovesItToPetApproved() {
    TripBonus bonus = bonusIn(PilotPayoutStatus.NEW);

    List<Pair<Long, String>> result = service.updateTripBonusStatus(
        Collections.singletonList(5L), PilotPayoutStatus.PET_APPROVED, "ok", 9L);

    // The returned bonus is changed in place. Its status and lastUpdatedBy 9 come from the call's
    // arguments.
    assertEquals(PilotPayoutStatus.PET_APPROVED, bonus.getStatus());
    assertEquals(Long.valueOf(9L), bonus.getLastUpdatedBy());
    // The first pair's value ends in ":true" when the change is accepted.
    assertTrue(result.get(0).getValue().endsWith(":true"));
    verify(repository).save(bonus);
  }

  @Test
  public void aProcessedBonusCannotBePutOnHold() {
    TripBonus bonus = bonusIn(PilotPayoutStatus.PROCESSED);

    List<Pair<Long, String>> result = service.updateTripBonusStatus(
        Collections.singletonList(5L), PilotPayoutStatus.HOLD, "late", 9L);

    assertEquals(PilotPayoutStatus.PROCESSED, bonus.getStatus());
    assertTrue(result.get(0).getValue().endsWith(":false"));
    // never() with any(TripBonus.class) fails if a save is made at all for the refused change.
    verify(repository, never()).save(any(TripBonus.class));
  }
}
