package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.dortavik.prime.tracking.pilot.common.model.mysql.log.PilotCacheChangeLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.log.PilotCacheChangeLogRepository;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

public class PilotCacheChangeLogServiceImplTest {

  /**
   * A pilot dropped from the cache is logged as a new inactive row for that pilot, not saved over
   * the log row whose id happens to equal the pilot id.
   */
  @Test
  public void droppedPilotIsLoggedAsNewRowForThatPilot() {
    PilotCacheChangeLogRepository repository = mock(PilotCacheChangeLogRepository.class);
    PilotCacheChangeLogServiceImpl service = new PilotCacheChangeLogServiceImpl();
    ReflectionTestUtils.setField(service, "pilotCacheChangeLogRepository", repository);

    service.saveChange(42L, null);

    ArgumentCaptor<PilotCacheChangeLog> saved = ArgumentCaptor.forClass(PilotCacheChangeLog.class);
    verify(repository).save(saved.capture());
    assertNull(saved.getValue().getId());
    assertEquals(Long.valueOf(42L), saved.getValue().getPilotId());
  }
}
