/*
 * Stores touching-missed alerts singly or in batches and reads the active ones for a set of
 * journeys, with each call delegating directly to the repository.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TouchingMissedAlert;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.TouchingMissedAlertRepository;
import com.dortavik.prime.tracking.vehicle.common.service.TouchingMissedAlertService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TouchingMissedAlertServiceImpl implements TouchingMissedAlertService {

  @Autowired private TouchingMissedAlertRepository touchingMissedAlertRepository;

  @Override
  public TouchingMissedAlert save(TouchingMissedAlert touchingMissedAlert) {
    return touchingMissedAlertRepository.save(touchingMissedAlert);
  }

  @Override
  public List<TouchingMissedAlert> save(List<TouchingMissedAlert> touchingMissedAlerts) {
    return touchingMissedAlertRepository.saveAll(touchingMissedAlerts);
  }

  @Override
  public List<TouchingMissedAlert> getByJourneyIds(List<Long> journeyIds) {
    // Filters by journey id membership and the active flag, so inactive alerts stay stored but are
    // not returned.
    return touchingMissedAlertRepository.findByJourneyIdInAndIsActiveIsTrue(journeyIds);
  }
}
