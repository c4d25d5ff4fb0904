/*
 * Wraps the repository for pilot COVID detail records with a bulk save and two lookups. The
 * lookups check their key parameters first, log a warning and return null instead of querying when
 * one is missing. Only records flagged active are ever returned.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotCovidDetailsRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotCovidDetailsService;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class PilotCovidDetailsServiceImpl implements PilotCovidDetailsService {

  private static final Logger log = LoggerFactory.getLogger(PilotCovidDetailsServiceImpl.class);

  @Autowired
  private PilotCovidDetailsRepository pilotCovidDetailsRepository;

  @Override
  public List<PilotCovidDetails> save(List<PilotCovidDetails> pilotCovidDetailsList) {
    return pilotCovidDetailsRepository.saveAll(pilotCovidDetailsList);
  }

  @Override
  public PilotCovidDetails getCovidDetails(Long refId, String refType, Long pilotId) {
    if (null == pilotId || null == refId || StringUtils.isEmpty(refType)) {
      log.warn("getCovidDetails: invalid params {}-{}-{}", pilotId, refId, refType);
      return null;
    }
    return pilotCovidDetailsRepository
        .findByPilotIdAndRefIdAndRefTypeAndIsActiveIsTrue(pilotId, refId, refType);
  }

  @Override
  public PilotCovidDetails getLastRecordedTemperatureBeforeTime(Long pilotId, DateTime time) {
    if (null == pilotId || null == time) {
      log.warn("getLastRecordedTemperatureBeforeTime: invalid params {}-{}", pilotId, time);
      return null;
    }
    return pilotCovidDetailsRepository
        .findTopByPilotIdAndTemperatureRecordedTimestampLessThanAndIsActiveIsTrueOrderByTemperatureRecordedTimestampDesc(
            pilotId, time);
  }
}
