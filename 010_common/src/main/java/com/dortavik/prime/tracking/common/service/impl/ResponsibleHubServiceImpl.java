/*
 * Spring service that answers responsible-hub lookups by handing them straight to
 * ResponsibleHubRepository, with no filtering, caching or transformation of its own.
 */
package com.dortavik.prime.tracking.common.service.impl;

import com.dortavik.prime.tracking.common.model.ResponsibleHub;
import com.dortavik.prime.tracking.common.repository.mysql.ResponsibleHubRepository;
import com.dortavik.prime.tracking.common.service.ResponsibleHubService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResponsibleHubServiceImpl implements ResponsibleHubService {

  /**
   * Field-injected, so the class works only as a Spring bean; a hand-made instance holds null
   * here.
   */
  @Autowired
  private ResponsibleHubRepository responsibleHubRepository;

  @Override
  public List<ResponsibleHub> findByHubIdAndIsActive(Long hubId, Boolean isActive) {
    // A null isActive makes the derived query test is_active IS NULL rather than skip the flag.
    return responsibleHubRepository.findByHubIdAndIsActive(hubId, isActive);
  }
}
