/*
 * Caches each pilot's onboarding type and payout type as read from the driver ERP service, keyed
 * by pilot id under the cache key "erpCacheMap". init loads every user with the PILOT role by
 * calling the inherited update once per pilot, and times the whole run with a StopWatch.
 * getNonCachedObject is the per-pilot loader: it returns null when the ERP service has no info for
 * that pilot.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ErpCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.ErpCacheService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
@Deprecated
public class ErpCacheServiceImpl extends CacheHandler<ErpCacheObject, Long> implements
    ErpCacheService {

  private static final Logger log = LoggerFactory.getLogger(ErpCacheServiceImpl.class);

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private UserService userService;

  @Override
  public void init() {
    StopWatch stopWatch = new StopWatch("init ErpCacheService");
    stopWatch.start();
    List<User> pilots = userService.findByRole(UserRole.PILOT.getValue());
    int count = 0;
    // The counter is incremented after it is logged, so with 50 pilots the log runs from 0/50 to
    // 49/50.
    for (User pilot : pilots) {
      log.info("driver erp init id {} iterator {}/{}", pilot.getId(), count++, pilots.size());
      update(pilot.getId());
    }
    stopWatch.stop();
    // prettyPrint reports the time spent in the single started task, the full init loop.
    log.info(stopWatch.prettyPrint());
  }

  @Override
  public String getCacheKey() {
    return "erpCacheMap";
  }

  @Override
  public ErpCacheObject getNonCachedObject(Long pilotId) {
    // Only onBoardingType and payoutType are copied from the ERP info; every other field of
    // PilotInfoDto is dropped.
    Optional<PilotInfoDto> pilotInfo = driverErpService.getPilotInfo(pilotId);
    if (pilotInfo.isPresent()) {
      PilotInfoDto pilotInfoDto = pilotInfo.get();
      return ErpCacheObject.builder().onBoardingType(pilotInfoDto.getOnBoardingType())
          .payoutType(pilotInfoDto.getPayoutType()).build();
    } else {
      return null;
    }
  }
}
