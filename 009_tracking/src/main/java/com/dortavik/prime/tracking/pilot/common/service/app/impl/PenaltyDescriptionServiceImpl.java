/*
 * Returns the penalty description for a penalty type, caching each non-null result in "primeCache"
 * under a key built from the method name and the type, so repeated lookups skip the repository. A
 * null result is not cached, so a type with no row reaches the repository on every call.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PenaltyDesc;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PenaltyDescriptionRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PenaltyDescriptionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class PenaltyDescriptionServiceImpl implements PenaltyDescriptionService {

  @Autowired PenaltyDescriptionRepository penaltyDescriptionRepository;

  @Override
  @Cacheable(
      value = "primeCache",
      key = "{#root.methodName, #penaltyStage}",
      unless = "#result == null")
  public PenaltyDesc getPenaltyDescriptionFromType(PenaltyType penaltyStage) {
    // The derived query returns at most one row for the type.
    return penaltyDescriptionRepository.findTop1ByType(penaltyStage);
  }
}
