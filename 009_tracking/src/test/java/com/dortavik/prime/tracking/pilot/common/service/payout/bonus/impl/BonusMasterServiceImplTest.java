/*
 * Checks that when the repository returns two active bonus masters of one hub whose windows both
 * contain the queried timestamp, the service returns the one with the later start.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.BonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.BonusMasterRepository;

import java.util.Arrays;

import org.junit.Test;

public class BonusMasterServiceImplTest {

  @Test
  public void overlappingMastersOfOneHubGiveTheLaterStartedOne() {
    BonusMaster older = BonusMaster.builder().hubCode("BLR").startTimestamp(1000L).endTimestamp(9000L).build();
    BonusMaster newer = BonusMaster.builder().hubCode("BLR").startTimestamp(2000L).endTimestamp(8000L).build();
    BonusMasterServiceImpl service = new BonusMasterServiceImpl();
    // The repository field is assigned directly, so it must stay visible from this package.
    service.bonusMasterRepository = mock(BonusMasterRepository.class);
    when(service.bonusMasterRepository
        .findByHubCodeInAndStartTimestampLessThanAndEndTimestampGreaterThanAndIsActiveTrue(
            any(), anyLong(), anyLong()))
        .thenReturn(Arrays.asList(older, newer));

    // The stub ignores its arguments, so hub and time filtering are not exercised here. 5000 lies
    // in both windows (1000 to 9000 and 2000 to 8000), and assertSame requires the very instance
    // that starts at 2000.
    assertSame(newer, service.getBonusMasterDataForHubForTimestamp("BLR", 5000L));
  }
}
